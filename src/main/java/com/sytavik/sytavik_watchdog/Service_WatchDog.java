/*
 * Runs as a foreground service that watches client apps connected over a Messenger and restarts
 * any client that stops answering. Clients send Bundle messages to be added to angemeldeteApps,
 * removed, to report text or to acknowledge. The service sends requests to one element at a time
 * on a main-looper Handler and counts missing acknowledgements. When a limit is hit, it launches
 * the client with a finish extra, kills its background processes, brings its own activity forward
 * and relaunches the client, retrying until a restart limit is reached, then calls a local HTTP
 * endpoint. All timing runs through delayed Handler messages, and text reports are timestamped,
 * kept in listeMeldungen and pushed to MainActivity once its Messenger is known.
 */
package com.sytavik.sytavik_watchdog;

import static com.sytavik.sytavik_watchdog.MainApplication.Logger;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Service_WatchDog extends Service {

    /**
     * Set only by the SERVICE___from_MAIN____SetMessengerActivityMain message; while it is null,
     * sendToMainActivity drops every report without error.
     */
    private Messenger messengerToActivityMain;
    private Handler handler;
    static final String TAG_Class = "Service_WatchDog : ";
    /**
     * Per-client state (messenger, package name, status, counters) read and written only from
     * handler callbacks on the main looper, apart from the notification action paths in
     * onStartCommand, which also run on the main thread.
     */
    private final AngemeldeteApps angemeldeteApps = new AngemeldeteApps();
    /**
     * Replaced from the "VERSION" extra on every start intent, but only read when
     * show_notification builds the title, so later start intents do not change the shown version.
     */
    private String version = "unknown";

    private NotificationManager notificationManager;
    /**
     * Created in show_notification and reused by setColorTextFromNotification, which dereferences
     * it without a check, so the copy and finish actions rely on show_notification having run
     * first.
     */
    private NotificationCompat.Builder builder;
    /**
     * Recomputed on each registration as ZeitAbfragenAllerApps divided by the number of entries;
     * for example a total of 10000 ms over 4 apps gives 2500 ms between requests. It stays 0 until
     * the first registration, so early request timers fire without delay.
     */
    private int timeBetweenRequest;
    /**
     * Every report is appended and the whole list is sent to MainActivity each time, so the
     * activity can rebuild its view from any single message.
     */
    private final ArrayList<String> listeMeldungen = new ArrayList<>();
    /**
     * Wraps handler; onBind hands its binder to clients, so client messages arrive in
     * IncomingHandler on the main thread.
     */
    private Messenger messenger;


    public Service_WatchDog() {
        // wartet bevor ein Request geschickt wird
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        // The Handler is built on the main looper, so client IPC messages and the service's own
        // timers are handled on one thread and need no locking.
        messenger = new Messenger(handler);

        // Starts the polling machinery 10 s after construction, independent of which action
        // onStartCommand later receives.
        handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Start, 10000);
    }

    /**
     * Resolves the UID of the current Binder caller to a package name through getNameForUid and
     * falls back to "unbekannt" when that returns null; it is used only for log lines.
     */
    private String getSender() {
        String sender = "unbekannt";
        PackageManager packageManager = getPackageManager();
        int senderId = Binder.getCallingUid();
        String packageName = packageManager.getNameForUid(senderId);

        if (packageName != null) sender = packageName;
        return sender;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG_Class + "Application bind  werqq: App Name: {}", getSender());
        return messenger.getBinder();
    }

    public boolean onUnbind(Intent intent) {
        Logger.info(TAG_Class + "Application unbind  wer: App Name: {}", getSender());
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again later.
        return true;
    }

    public void onRebind(Intent intent) {
        Logger.info(TAG_Class + "Application onRebind  wer: Package: {}", getSender());

    }


    private void stopForeground_KleinerSDK24() {
        // Before API 24 only the boolean overload exists; true removes the notification together
        // with the foreground state.
        stopForeground(true);
    }

    /**
     * Every path returns START_REDELIVER_INTENT, so after the process is killed the system
     * restarts the service with the last delivered intent; a null intent is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Logger.error(TAG_Class + "intent == null");

            return START_REDELIVER_INTENT;
        }


        String action = intent.getAction();


        // version is reset on every call, so an intent without extras sets it back to "unknown".
        Bundle bundleGetExtro = intent.getExtras();
        if (bundleGetExtro == null) {
            version = "unknown";
        } else {
            version = bundleGetExtro.getString("VERSION", "unknown");
        }


        if (action != null) {

            switch (action) {
                case Allgemeine_Konstanten.ACTION.STARTFOREGROUND_ACTION:

                    Logger.info(TAG_Class + "start service");
                    // The null check keeps a repeated start action from building a second channel
                    // and notification; finishService sets notificationManager back to null so a
                    // later start builds them again.
                    if (notificationManager == null) {
                        AudioAttributes notificationAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                        // The channel sound points at a raw resource of this package through an
                        // android.resource URI.
                        Uri ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.okay);

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notification channels exist only from API 26, and on those versions the
                        // sound and importance come from the channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel aKanal = new NotificationChannel(Allgemeine_Konstanten.NOTIFICATION.NOTIFICATION_Channel_ID, "Key nach User", NotificationManager.IMPORTANCE_DEFAULT);
                            aKanal.setDescription("sytaVik send key");
                            aKanal.setSound(ringtoneUri, notificationAudioAttributes);
                            notificationManager.createNotificationChannel(aKanal);
                        }
                        show_notification();
                    }
                    break;

                case Allgemeine_Konstanten.ACTION.STOPFOREGROUND_ACTION:
                    Logger.info(TAG_Class + "stop service.");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        stopForeground_KleinerSDK24();
                    } else {
                        // DETACH leaves the notification visible but no longer tied to the
                        // service; finishService then cancels it by ID.
                        stopForeground(STOP_FOREGROUND_DETACH);
                    }
                    finishService();
                    break;

                case Allgemeine_Konstanten.ACTION.ACTION_COPY_LOGGER_FILES:
                    // The copy button's label and colour switch to the OK state at once; the
                    // Timer_Notification message sent 2 s later puts back the normal label and
                    // colour.
                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                    // The log directory comes from a system property whose key is a string
                    // resource; every file it lists is handed to Files_sytaVik_PlugIn for copying.
                    String home = System.getProperty(getString(R.string.key_LogHome));
                    File FileHome = new File(home);


                    Files_sytaVik_PlugIn copy = new Files_sytaVik_PlugIn(getApplicationContext());
                    copy.copyLoggerFiles(FileHome.listFiles());
                    handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Notification, 2000);
                    break;


                case Allgemeine_Konstanten.ACTION.ACTION_APP_BEENDEN:


                    // This reuses the copy OK label and colour before the service shuts down.
                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));


                    // getNextElement is called as many times as getAnzahlAnmeldungen reports, and
                    // each non-null element returned gets the ...wurde_beendet_Bedienung message
                    // through sendToClint before the service stops.
                    for (int i = 0; i < angemeldeteApps.getAnzahlAnmeldungen(); i++) {
                        AngemeldeteApps.ListenElement element = angemeldeteApps.getNextElement();
                        if (element != null) sendToClint(element.messenger, WatchDog_Konstanten.WatchDog___To_____Clint_wurde_beendet_Bedienung, element);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        stopForeground_KleinerSDK24();
                    } else {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    }
                    finishService();

                    // Returns here instead of breaking, so the shared return at the end is
                    // skipped; the result is the same redelivery mode.
                    return START_REDELIVER_INTENT;


                default:
                    Logger.error(TAG_Class + "onStart action NOK action:{}", action);
                    return START_REDELIVER_INTENT;
            }
        } else {
            Logger.error(TAG_Class + "action == null");
        }


        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Only actions whose title is one of the two copy labels are retitled, so the finish action
     * keeps its text. The rebuilt notification is posted under FOREGROUND_SERVICE_ID, replacing
     * the foreground one, and only when POST_NOTIFICATIONS is granted.
     */
    private void setColorTextFromNotification(String text, int Color) {
        builder.setColor(Color);
        for (NotificationCompat.Action element : builder.mActions) {
            if (element.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files)) || element.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK)))
                element.title = text;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(Service_WatchDog.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            notificationManager.notify(Allgemeine_Konstanten.NOTIFICATION.FOREGROUND_SERVICE_ID, builder.build());
    }


    /**
     * Builds the foreground notification and calls startForeground; tapping its body opens
     * MainActivity in a new, cleared task.
     */
    private void show_notification() {

//        create Notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Allgemeine_Konstanten.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());
        // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // refreshes extras of an existing intent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action;


        // with builder

        //noinspection deprecation
        builder = new NotificationCompat.Builder(this, Allgemeine_Konstanten.NOTIFICATION.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSilent(true)
                .setSound(null)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Start"))
                .setContentIntent(pendingIntent);


        // Asks the system to show the foreground notification immediately instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // A large icon must be a Bitmap, so the drawable is drawn onto a 128 x 128 ARGB canvas;
        // any failure is only logged and the notification is built without it.
        try {
            Drawable drawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_start);

            if (drawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                builder.setLargeIcon(bitmap);
            }
        } catch (Exception e) {
            Logger.error(TAG_Class + "bei setLageIcon beim Notification bilder  e:{}", e.toString());
        }


        // Both buttons target this service with request code 0; their actions differ, so the two
        // PendingIntents stay distinct and each button delivers its own action to onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentAction = new Intent(this, Service_WatchDog.class);
            intentAction.setAction(Allgemeine_Konstanten.ACTION.ACTION_COPY_LOGGER_FILES);
            intentAction.setPackage(getPackageName());
            pendingIntent = PendingIntent.getService(this, 0, intentAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingIntent);
            builder.addAction(action);

            intentAction = new Intent(this, Service_WatchDog.class);
            intentAction.setAction(Allgemeine_Konstanten.ACTION.ACTION_APP_BEENDEN);
            intentAction.setPackage(getPackageName());
            pendingIntent = PendingIntent.getService(this, 0, intentAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            action = new NotificationCompat.Action(null, getString(R.string.notification_text_App_Beenden), pendingIntent);
            builder.addAction(action);
        }


        // The same ID is later used by setColorTextFromNotification to replace and by
        // finishService to cancel this notification.
        startForeground(Allgemeine_Konstanten.NOTIFICATION.FOREGROUND_SERVICE_ID, builder.build());
    }

    /**
     * Allgemeine_Konstanten.Error is put in front of the text because melden takes the first
     * character as a marker and inserts the time behind it.
     */
    private void meldenError(String info) {
        melden(Allgemeine_Konstanten.Error + info);
        Logger.error(TAG_Class + "q{}", info);

    }

    private void meldenInfo(String info) {
        melden(Allgemeine_Konstanten.Info + info);
        Logger.info(TAG_Class + " {}", info);

    }

    /**
     * Runs the HTTP GET on a new single-thread executor because network calls are not allowed on
     * the main thread; shutdown right after execute lets the queued task finish and then ends the
     * thread.
     */
    private void sendHTTP_Get() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                URL url = new URL("http://localhost:8765/Boot");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                int HttpResult = con.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    Logger.info(TAG_Class + "Http Post OK ------------------> evt. ganze Tablet booten !!!!!!!!!!!!!!!");
                } else {
                    Logger.info(TAG_Class + "Http Post NOK");
                    // The report is posted back to the handler so listeMeldungen and the activity
                    // messenger are touched only on the main thread.
                    handler.post(() -> meldenInfo("Wat:  " + getString(R.string.Meldung_Http_Post_nach_Tasker_NOK)));

                }
                con.disconnect();

            } catch (IOException e) {
                Logger.info(TAG_Class + "Http Post NOK IOException e:{}", e.toString());

            } catch (Exception e) {
                Logger.info(TAG_Class + "Http Post NOK Exception e:{}", e.toString());
            }
        });
        executor.shutdown();
    }

    private void melden(String info) {
        // The text must have at least one character. For example "Xabc" becomes "X", then the time
        // string, then "abc", so the marker stays first and the timestamp follows it.
        String kennung = info.substring(0, 1);
        info = info.substring(1);
        info = kennung + getTime() + info;
        listeMeldungen.add(info);
        sendToMainActivity(Allgemeine_Konstanten.SERVICE___to___MAIN____SendMessengerActivityMain, listeMeldungen);

    }


    /**
     * An unknown name gives a null element, which the overload below logs and ignores.
     */
    private void sendRequest(String name) {
        sendRequest(angemeldeteApps.getObjectFormName(name));
    }

    /**
     * On a successful send, the app waits for an acknowledgement and a timeout message is queued.
     * On a failed send, only an app still in OK status is handled further: it is marked NOK and
     * restarted once countNoAnswer has reached MAX_COUNT_keine_Antwort, otherwise a retry is
     * queued.
     */
    private void sendRequest(AngemeldeteApps.ListenElement element) {
        if (element == null) {
            Logger.error(TAG_Class + "sendRequest element==null");
            return;
        }

        if (sendToClint(element.messenger, WatchDog_Konstanten.WatchDog___To_____Clint_Request, element)) {
            angemeldeteApps.setStatusFromApp(element.appName, Allgemeine_Konstanten.Status_APP_waiting_of_Response);
            // The element itself is the message object, so the acknowledge case can remove exactly
            // this timeout with removeMessages(what, object), which matches objects by reference.
            handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeResponse, element), Allgemeine_Konstanten.ZeitWartenAufAntwortVomClint);
        } else {
            // sendToClint also returns false without sending when the status is neither OK nor
            // waiting, and after a RemoteException it has already set NOK, so this check keeps
            // those cases out of the retry logic.
            if (angemeldeteApps.getStatusFromApp(element.appName) == Allgemeine_Konstanten.Status_APP_OK) {
                if (element.countNoAnswer >= Allgemeine_Konstanten.MAX_COUNT_keine_Antwort) {
                    Logger.error(TAG_Class + "Status nach NOK weil sendToClint ein Fehler gemacht hat schon {}.mal", Allgemeine_Konstanten.MAX_COUNT_keine_Antwort);
                    angemeldeteApps.setStatusFromApp(element.appName, Allgemeine_Konstanten.Status_APP_NOK);
                    meldenError("Wat: " + element.appName + "   " + getString(R.string.Meldung_Status_NOK_Request_konnte_zu_oft_nicht_gesendet_werden_Neustart));
                    appFinish_Teil_1(angemeldeteApps.getObjectFormName(element.appName));
                } else {
                    // hasMessages checks only the what, so at most one resend is pending at a time
                    // across all apps.
                    if (!handler.hasMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeNewResponse))
                        handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeNewResponse, element), Allgemeine_Konstanten.ZeitZwischenFehlerReponse);
                }
            }
        }
    }

    /**
     * Acts only on an element in NOK status. The client's launch intent is started with
     * BundleFinish and task-clearing flags, the status moves to Restart_finsh_Teil_1 and
     * appFinish_Teil_2 is scheduled. Without a package name nothing happens and the status stays
     * NOK.
     */
    private void appFinish_Teil_1(AngemeldeteApps.ListenElement element) {
        if (element.getStatus() != Allgemeine_Konstanten.Status_APP_NOK) return;
        String appName = element.appName;
        String packgeName = angemeldeteApps.getpackgeName(appName);
        Logger.info(TAG_Class + "App beenden Teil 1");

        if (packgeName != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packgeName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(WatchDog_Konstanten.BundleFinish, getString(R.string.app_name));
                startActivity(intent);
            }
            // The status advances even when no launch intent was found, so appFinish_Teil_2 still
            // runs after the delay.
            angemeldeteApps.setStatusFromApp(appName, Allgemeine_Konstanten.Status_APP_Restart_finsh_Teil_1);
            handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_Ende_Teil_1_and_Teil2, element), Allgemeine_Konstanten.ZeitZwischenFinshTeil1_Teil2);

        }
    }

    /**
     * Runs only after appFinish_Teil_1 set Restart_finsh_Teil_1, so a stale timer for an app whose
     * status has since changed does nothing.
     */
    private void appFinish_Teil_2(AngemeldeteApps.ListenElement element) {
        if (element.getStatus() != Allgemeine_Konstanten.Status_APP_Restart_finsh_Teil_1) return;
        String appName = element.appName;
        String packgeName = angemeldeteApps.getpackgeName(appName);
        Logger.info(TAG_Class + "App beenden Teil 2");

        //noinspection deprecation
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(packgeName);
        // The next timer carries the app name rather than the element, because appNewStart1 looks
        // the status up by name.
        angemeldeteApps.setStatusFromApp(appName, Allgemeine_Konstanten.Status_APP_Restart_finsh_Teil_2);
        handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeBetweenFinshAndNewStart, appName), Allgemeine_Konstanten.ZeitZwischenBeendenUndNeuStart);
    }


    /**
     * Accepts only NOK or Restart_finsh_Teil_2. It marks the app Restart_start_Teil_1, brings this
     * app's own launcher activity to the front and, 4 s later, hands over to appNewStart2 through
     * the Timer_Between_Start_WatchDog_and_APP message, even when the launch failed.
     */
    private void appNewStart1(String appName) {

        int status = angemeldeteApps.getStatusFromApp(appName);
        Logger.info(TAG_Class + "Wat: {} neu starten Teil 1 APP: {}   Status: {}", appName, appName, status);
        if (status != Allgemeine_Konstanten.Status_APP_NOK && status != Allgemeine_Konstanten.Status_APP_Restart_finsh_Teil_2) return;

        angemeldeteApps.setStatusFromApp(appName, Allgemeine_Konstanten.Status_APP_Restart_start_Teil_1);
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                Logger.info(TAG_Class + "Wat: bringe WatchDog im Vordergrund");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_imVordergrund);
                startActivity(intent);
            } else {
                Logger.error(TAG_Class + "getIntent == null");
            }
        } catch (Exception e) {
            Logger.error(TAG_Class + "fatal error, eigene Actifity im Vordergrund bringen e: ");

        }
        handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_WatchDog_and_APP, appName), 4000);
    }


    /**
     * Returns false only when the restart limit is already reached. Otherwise the counter is
     * raised before the status check, so any call consumes an attempt. With a limit of 3, counts
     * 0, 1 and 2 are raised to 3 and the fourth call returns false. The launch itself happens only
     * in a Restart_start state.
     */
    private boolean appNewStart2(String app) {
        if (angemeldeteApps.getCountVersuchterNeustarts(app) >= Allgemeine_Konstanten.MAX_COUNT_Neustarts) {
            return false;
        } else {
            angemeldeteApps.addCountVersuchterNeustarts(app);
        }
        int status = angemeldeteApps.getStatusFromApp(app);
        if (status == Allgemeine_Konstanten.Status_APP_Restart_start_Teil_1 || status == Allgemeine_Konstanten.Status_APP_Restart_start_Teil_2) {
            meldenInfo("Wat: " + app + " neu starten Teil 2 Wat: " + app + "    Versuch: " + angemeldeteApps.getCountVersuchterNeustarts(app));
            Logger.info(TAG_Class + "Wat: {} neu starten Teil 2 APP: {}    Versuch: {}", app, app, angemeldeteApps.getCountVersuchterNeustarts(app));
            // Moving to Restart_start_Teil_2 keeps later retries for this app passing the status
            // check above.
            angemeldeteApps.setStatusFromApp(app, Allgemeine_Konstanten.Status_APP_Restart_start_Teil_2);

            String packgeName = angemeldeteApps.getpackgeName(app);
            if (packgeName != null) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packgeName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_von_WatchDog);
                        // The launch time is sent along so the client can tell when the watchdog
                        // started it.
                        intent.putExtra(WatchDog_Konstanten.BundleStartTime, System.currentTimeMillis());
                        startActivity(intent);
                    } else {
                        Logger.error(TAG_Class + "intent zum starten == null");
                    }
                } catch (Exception e) {
                    Logger.error("qqService_WatchDog : fatal error, überwachtes Actifity im Vordergrund bringen e: {}", e.toString());
                }
                // Schedules another attempt; the registration case calls removeMessages for this
                // what with the app's name as object.
                handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_eventuel_erneuter_Start, app), Allgemeine_Konstanten.ZeitfEventuellerNeustart);
            } else {

                Logger.error("qqService_WatchDog : packageName == null App Name: {}", app);
            }

        }
        return true;
    }

    /**
     * Sends only when a messenger exists and the status is OK or waiting, and returns true only
     * after a send without exception. The message carries just the what, with no object and no
     * replyTo.
     */
    private boolean sendToClint(Messenger messenger, int what, AngemeldeteApps.ListenElement element) {
        if (messenger != null && (element.getStatus() == Allgemeine_Konstanten.Status_APP_OK || element.getStatus() == Allgemeine_Konstanten.Status_APP_waiting_of_Response)) {
            try {
                messenger.send(Message.obtain(null, what, null));
                return true;

            } catch (DeadObjectException e) {
                // DeadObjectException is a subclass of RemoteException, so it must be caught first
                // to get this separate handling.
                Logger.error(TAG_Class + "App-Prozess tot", e);
                // When the dead client is named sytaVik (case ignored), polling stops and every
                // other client is told to finish and is removed. sytaVik itself is relaunched
                // after ZeitStartSytavik through the TimeNewStartSytaVik message.
                if (element.appName.equalsIgnoreCase("sytaVik")) {
                    meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart_weil_sytaVik_Service_nicht_mehr_erreichbar_ist));


                    if (handler.hasMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request)) {
                        handler.removeMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request);
                    }

                    // alle anderen Apps beenden und abmelden
                    for (AngemeldeteApps.ListenElement element1 : new ArrayList<>(angemeldeteApps.getListeApps())) {
                        // The loops iterate over copies because delApp changes the list inside
                        // AngemeldeteApps during iteration.
                        if (element1 == element) continue;
                        try {
                            if (!element1.appName.equalsIgnoreCase("sytaVik")) {
                                String packgeName = element1.packgeName;
                                Logger.info(TAG_Class + "APP soll beendet werden app: {}", element1.appName);

                                if (packgeName != null) {
                                    Intent intent = getPackageManager().getLaunchIntentForPackage(packgeName);
                                    if (intent != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra(WatchDog_Konstanten.BundleFinish, getString(R.string.app_name));
                                        startActivity(intent);
                                    }

                                }

                                // delApp comes after this send, so a client whose send throws
                                // RemoteException stays in the list; the second loop below removes
                                // such leftovers.
                                element1.messenger.send(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____Perent_APP_beenden, null));

                                meldenInfo("Wat: " + element1.appName + "  " + getString(R.string.Meldung_beenden_weil_sytaVik_Neustart));


                                angemeldeteApps.delApp(element1.appName);

                            }


                        } catch (RemoteException e1) {
                            Logger.error(TAG_Class + "fatal error, Senden nach Clint: {} fehlgeschlagen what:{}, e:{}", element1.appName, what, e.toString());

                        }

                    }
                    for (AngemeldeteApps.ListenElement element1 : new ArrayList<>(angemeldeteApps.getListeApps())) {
                        if (!element1.appName.equalsIgnoreCase("sytaVik")) {
                            angemeldeteApps.delApp(element1.appName);
                            meldenInfo("Wat: " + element1.appName + "  " + getString(R.string.Meldung_abgemeldet_weil_sytaVik_Neustart));

                        }
                    }

                    // No second relaunch timer is queued while sytaVik is already inside a restart
                    // sequence.
                    if (element.getStatus() != Allgemeine_Konstanten.Status_APP_Restart_start_Teil_1 && element.getStatus() != Allgemeine_Konstanten.Status_APP_Restart_start_Teil_2)
                        handler.sendMessageDelayed(Message.obtain(null, Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeNewStartSytaVik, element), Allgemeine_Konstanten.ZeitStartSytavik);

                } else {
                    Logger.error(TAG_Class + "Status nach NOK weil DeadObjectException bei PlugIn: {}", element.appName);
                    // Post-increment compares the old value. With a limit of 3 the counts 0, 1 and
                    // 2 only log, and the fourth DeadObjectException, with the count at 3, sets
                    // NOK and starts the finish sequence.
                    if (element.countDeadObjectException++ >= Allgemeine_Konstanten.MAX_COUNT_DeadObjectException) {
                        meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart_weil_Service_nie_mehr_erreichbar_ist_DeadObjectException));
                        element.setStatus(Allgemeine_Konstanten.Status_APP_NOK);
                        appFinish_Teil_1(element);
                    }
                    meldenInfo("Wat: " + element.appName + "DeadObjectException  count: " + element.countDeadObjectException);
                }


            } catch (RemoteException e) {
                // Other remote failures mark the app NOK and go straight to appNewStart1, skipping
                // both finish steps.
                element.setStatus(Allgemeine_Konstanten.Status_APP_NOK);
                appNewStart1(element.appName);
                Logger.error(TAG_Class + "fatal error, RemoteException Senden nach Clint fehlgeschlagen what:{}, e:{}", what, e.toString());
            } catch (Exception e) {
                Logger.error(TAG_Class + "fatal error, Senden nach Clint fehlgeschlagen what:{}, e:{}", what, e.toString());
            }
        } else {
            if (messenger == null)
                Logger.error(TAG_Class + "fatal error, Senden nach Clint fehlgeschlagen what:{}, messenger = null", what);
        }


        return false;
    }

    /**
     * Failures are only logged, so a gone MainActivity never disturbs the watchdog logic.
     */
    private void sendToMainActivity(int what, Object object) {
        if (messengerToActivityMain != null) {
            try {
                messengerToActivityMain.send(Message.obtain(null, what, object));
            } catch (Exception e) {
                Logger.error("qqService_WatchDog : fatal error, sendToMainActivity  e: {}", e.toString());
            }
        }
    }

    /**
     * Clearing all handler messages stops every timer chain; handler and messenger are then
     * nulled, and the notification is cancelled before stopSelf.
     */
    private void finishService() {
        Logger.info(TAG_Class + "finish service");
        // Setting MainActivity.firstStart back to true lets the activity treat its next launch as
        // a first start.
        MainActivity.firstStart = true;

        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
                handler = null;
                messenger = null;
            } catch (Exception e) {
                Logger.error("qqService_WatchDog : error at finish, e:{}", e.toString());
            }
        }
        if (notificationManager != null)
            notificationManager.cancel(Allgemeine_Konstanten.NOTIFICATION.FOREGROUND_SERVICE_ID);
        notificationManager = null;

        stopSelf();

        messenger = null;
    }


    /**
     * Handles both client IPC messages and the service's own delayed timers. Every case except
     * SERVICE___to___SERVICE_Start returns directly; exceptions such as a failed cast or a missing
     * Bundle are logged, so one bad message cannot crash the service.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live:
                        // This message is already out of the queue while it is handled, so the
                        // check normally re-arms it and keeps a single 10.5 s live loop.
                        if (!handler.hasMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live))
                            handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live, 10500);

                        // Abfrage einer Applikation alle 10000 ms
                        handler.removeMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request);
                        // Resetting the request timer restarts the request chain if it stopped,
                        // for example after getNextElement returned null or the sytaVik path
                        // removed the timer.
                        handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request, timeBetweenRequest);
                        return true;
                    case WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung:

                        // msg.replyTo is the client's own Messenger and becomes the target for all
                        // later requests to this app.
                        Bundle bundleApp = (Bundle) msg.obj;
                        String newApp = bundleApp.getString(WatchDog_Konstanten.BundleAppName);
                        String packgeName = bundleApp.getString(WatchDog_Konstanten.BundleNameValue);
                        angemeldeteApps.addApp(msg.replyTo, newApp, packgeName);
                        angemeldeteApps.setStatusFromApp(newApp, Allgemeine_Konstanten.Status_APP_Start);

                        meldenInfo("Wat: " + newApp + "  V" + bundleApp.getString(WatchDog_Konstanten.BundleAppVersion, "-") + "  " + getString(R.string.Meldung_hat_sich_angemeldet));

                        // The interval is computed after addApp, so the new entry is counted in
                        // the divisor.
                        timeBetweenRequest = Allgemeine_Konstanten.ZeitAbfragenAllerApps / angemeldeteApps.getAnzahlAnmeldungen();
                        angemeldeteApps.setStatusFromApp(newApp, Allgemeine_Konstanten.Status_APP_OK);
                        // The first request is sent right away, so a new client is checked before
                        // the regular chain reaches it.
                        sendRequest(newApp);
                        handler.removeMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_eventuel_erneuter_Start, angemeldeteApps.getObjectFormName(newApp).appName);
                        return true;
                    case WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung:
                        Bundle bundleDelApp = (Bundle) msg.obj;
                        String appDelApp = bundleDelApp.getString(WatchDog_Konstanten.BundleAppName);
                        angemeldeteApps.delApp(appDelApp);
                        meldenInfo("Wat: " + appDelApp + "  " + getString(R.string.Meldung_hat_sich_abgemeldet));

                        // When the last client leaves, the service ends itself and tells
                        // MainActivity through SERVICE___to___MAIN____Beenden.
                        if (!angemeldeteApps.isEinAppAngemeldet()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                stopForeground_KleinerSDK24();
                            } else {
                                stopForeground(STOP_FOREGROUND_DETACH);
                            }
                            sendToMainActivity(Allgemeine_Konstanten.SERVICE___to___MAIN____Beenden, null);
                            finishService();
                        }
                        return true;


                    case WatchDog_Konstanten.WatchDog___From___Clint_Meldung:
                        Bundle bundleMelden = (Bundle) msg.obj;
                        if (bundleMelden != null) {
                            // A Bundle without the text value makes requireNonNull throw, which
                            // the outer catch logs.
                            melden(Objects.requireNonNull(bundleMelden.getString(WatchDog_Konstanten.BundleNameValue)));
                        }
                        return true;

                    case WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge:

                        Bundle bundle = (Bundle) msg.obj;
                        String appRequest = bundle.getString(WatchDog_Konstanten.BundleAppName);
                        // An acknowledgement moves a waiting app back to OK, which makes the
                        // pending timeout below a no-op even if it were not removed.
                        angemeldeteApps.setStatusFromApp(appRequest, Allgemeine_Konstanten.Status_APP_OK);
                        // hier muss der Messenger neu gesetzt werden
                        angemeldeteApps.setMessenger(appRequest, msg.replyTo);
                        // getObjectFormName must return the same element instance that sendRequest
                        // queued, because removeMessages matches the object by reference.
                        handler.removeMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeResponse, angemeldeteApps.getObjectFormName(appRequest));
                        return true;
                    case Allgemeine_Konstanten.SERVICE___from_MAIN____SetMessengerActivityMain:
                        if (msg.obj != null) {
                            messengerToActivityMain = (Messenger) msg.obj;
                            // The full report list is sent at once so a newly connected activity
                            // catches up on earlier reports.
                            sendToMainActivity(Allgemeine_Konstanten.SERVICE___to___MAIN____SendMessengerActivityMain, listeMeldungen);
                        }
                        return true;

                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeResponse:
                        AngemeldeteApps.ListenElement element = (AngemeldeteApps.ListenElement) msg.obj;
                        // Only an app still waiting counts as a miss; the shown count is
                        // countNoAnswer + 1 because the increment follows. With a limit of 3, the
                        // third unanswered timeout sets NOK.
                        if (element.getStatus() == Allgemeine_Konstanten.Status_APP_waiting_of_Response) {
                            meldenInfo("Wat: " + element.appName + "  " + getString(R.string.Meldung_App_Antwortet_nicht_Count) + (element.countNoAnswer + 1));
                            if (++element.countNoAnswer >= Allgemeine_Konstanten.MAX_COUNT_keine_Antwort) {
                                meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart));
                                Logger.error(TAG_Class + "Status nach NOK weil {}. keine Antwort", Allgemeine_Konstanten.MAX_COUNT_keine_Antwort);
                                element.setStatus(Allgemeine_Konstanten.Status_APP_NOK);
                                appFinish_Teil_1(element);
                            } else {
                                sendRequest(element);
                            }
                        }
                        return true;

                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Start:
                        if (!handler.hasMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live))
                            handler.sendEmptyMessage(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live);

                        // break is the only way to the code after the switch, which arms the live
                        // loop and the request timer for the first time.
                        break;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request:
                        // diese Abfrage wiederholt sich immer wieder, weil alle x ms hier raus eine Abfrage gesendet wird
                        AngemeldeteApps.ListenElement element110 = angemeldeteApps.getNextElement();
                        // The timer re-arms itself before sending, so the chain keeps running even
                        // if sendRequest fails; a null element ends the chain until the live loop
                        // restarts it.
                        if (element110 != null) {

                            handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request, timeBetweenRequest);
                            sendRequest(element110);

                        }
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Notification:
                        // Puts back the normal copy label and colour two seconds after a copy.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        return true;

                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_WatchDog_and_APP:
                        appNewStart2((String) msg.obj);
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_Start_Ende_Teil_1_and_Teil2:
                        appFinish_Teil_2((AngemeldeteApps.ListenElement) msg.obj);
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_Between_eventuel_erneuter_Start:
                        // true means another launch was scheduled; false means the restart limit
                        // is used up, so an error is reported and the HTTP endpoint is called.
                        if (appNewStart2((String) msg.obj)) {
                            Logger.warn(TAG_Class + "erneuter Versuch das APP {} zu starten Versuch: {}", msg.obj, angemeldeteApps.getCountVersuchterNeustarts((String) msg.obj));
                            return true;
                        }
                        meldenError("Wat: " + msg.obj + "  " + getString(R.string.Meldung_Starten_der_App_leider_nicht_moeglich));
                        sendHTTP_Get();
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeNewResponse:
                        // sendet eine Request nochmal, weil die erste an die app nicht gesendet werden konnte
                        AngemeldeteApps.ListenElement element116 = (AngemeldeteApps.ListenElement) msg.obj;
                        // Send failures raise countNoAnswer too, so sendRequest's check against
                        // MAX_COUNT_keine_Antwort covers both missing replies and failed sends.
                        element116.countNoAnswer++;
                        meldenInfo("Wat: " + element116.appName + "  " + getString(R.string.Meldung_Status_NOK_Request_konnte_nicht_gesendet_werden) + element116.countNoAnswer);
                        sendRequest(element116);
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeNewStartSytaVik:
                        AngemeldeteApps.ListenElement element2 = (AngemeldeteApps.ListenElement) msg.obj;
                        // Forcing Restart_start_Teil_1 lets appNewStart2 pass its status check
                        // without the appNewStart1 step.
                        element2.setStatus(Allgemeine_Konstanten.Status_APP_Restart_start_Teil_1);
                        appNewStart2(element2.appName);
                        return true;
                    case Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeBetweenFinshAndNewStart:
                        appNewStart1((String) msg.obj);
                        return true;

                    default:
                        Logger.error(TAG_Class + "unbekannter What:{}", msg.what);
                        return true;
                }
                // nach SERVICE___to___SERVICE_Start: zyklische Abfrage starten
                if (!handler.hasMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live)) {
                    handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_TimeLOOP_Check_Live, 10500);
                }
                // Abfrage einer Applikation alle 10000 ms
                handler.removeMessages(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request);
                handler.sendEmptyMessageDelayed(Allgemeine_Konstanten.SERVICE___to___SERVICE_Timer_next_Request, timeBetweenRequest);
            } catch (Exception e) {
                Logger.error(TAG_Class + "fatal error, what:{}, e:{}", msg.what, e.toString());
            }
            return true;
        }
    }


    /**
     * A new SimpleDateFormat is created on each call; the text is day.month.year
     * hour:minute:second in the default locale, followed by " : " so it can sit between the marker
     * and the message in melden.
     */
    private String getTime() {
        final String DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        Date date = new Date();
        return formatter.format(date) + " : ";
    }
}
