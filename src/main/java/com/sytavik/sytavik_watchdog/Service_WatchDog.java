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

    private final static String CHANNEL_ID_SytaVik_WatchDog = "sytaVik_WatchDog";
    private static final int NOTIFICATION_ID_WatchFog = 2223;

    private Messenger messengerToActivityMain;
    private Handler handler;
    static final String TAG_Class = "Service_WatchDog : ";
    private final AngemeldeteApps angemeldeteApps = new AngemeldeteApps();
    private String version = "unknown";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private int timeBetweenRequest;
    private final ArrayList<String> listeMeldungen = new ArrayList<>();
    private Messenger messenger;


    public Service_WatchDog() {
        // wartet bevor ein Request geschickt wird
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);

        handler.sendEmptyMessageDelayed(109, 10000);
    }

    private String getSender() {
        String rechner = "unbekannt";
        PackageManager packageManager = getPackageManager();
        int senderId = Binder.getCallingUid();
        String packageName = packageManager.getNameForUid(senderId);

        if (packageName != null) rechner = packageName;
        return rechner;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG_Class + "Application bind  werqq: App Name: {}", getSender());
        return messenger.getBinder();
    }

    public boolean onUnbind(Intent intent) {
        Logger.info(TAG_Class + "Application unbind  wer: App Name: {}", getSender());
        return true;
    }

    public void onRebind(Intent intent) {
        Logger.info(TAG_Class + "Application onRebind  wer: Package: {}", getSender());

    }


    private void stopForeground_KleinerSDK24() {
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            Logger.error(TAG_Class + "intent == null");

            return START_REDELIVER_INTENT;
        }


        String action = intent.getAction();


        Bundle bundleGetExtro = intent.getExtras();
        if (bundleGetExtro == null) {
            version = "unknown";
        } else {
            version = bundleGetExtro.getString("VERSION", "unknown");
        }

        final String copyLoggerFiles = "com.sytavik.sytavik_service_watchdog.action.copyLoggerFiles";
        final String appBeenden = "com.sytavik.sytavik_service_watchdog.action.appBeenden";


        if (action != null) {

            switch (action) {
                case "com.sytavik.sytavik_service_watchdog.action.startforeground":

                    Logger.info(TAG_Class + "start service");
                    if (notificationManager == null) {
                        AudioAttributes notificationAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                        Uri ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.okay);

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel aKanal = new NotificationChannel(CHANNEL_ID_SytaVik_WatchDog, "Key nach User", NotificationManager.IMPORTANCE_DEFAULT);
                            aKanal.setDescription("sytaVik send key");
                            aKanal.setSound(ringtoneUri, notificationAudioAttributes);
                            notificationManager.createNotificationChannel(aKanal);
                        }
                        show_notification();
                    }
                    break;

                case "com.sytavik.sytavik_service_watchdog.action.stopforeground":
                    Logger.info(TAG_Class + "stop service.");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        stopForeground_KleinerSDK24();
                    } else {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    }
                    finishService();
                    break;

                case copyLoggerFiles:
                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                    String home = System.getProperty(getString(R.string.key_LogHome));
                    File FileHome = new File(home);


                    Files_sytaVik_PlugIn copy = new Files_sytaVik_PlugIn(getApplicationContext());
                    copy.copyLoggerFiles(FileHome.listFiles());
                    handler.sendEmptyMessageDelayed(111, 2000);
                    break;


                case appBeenden:


                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));


                    for (int i = 0; i < angemeldeteApps.getAnzahlAnmeldungen(); i++) {
                        AngemeldeteApps.ListenElement element = angemeldeteApps.getNextElement();
                        if (element != null) sendToClint(element.messenger, 1005, element);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        stopForeground_KleinerSDK24();
                    } else {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    }
                    finishService();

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


    private void setColorTextFromNotification(String text, int Color) {
        builder.setColor(Color);
        for (NotificationCompat.Action element : builder.mActions) {
            if (element.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files)) || element.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK)))
                element.title = text;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(Service_WatchDog.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            notificationManager.notify(Service_WatchDog.NOTIFICATION_ID_WatchFog, builder.build());
    }


    private void show_notification() {

//        create Notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_service_watchdog.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action action;


        // with builder

        //noinspection deprecation
        builder = new NotificationCompat.Builder(this, CHANNEL_ID_SytaVik_WatchDog)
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


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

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


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentAction = new Intent(this, Service_WatchDog.class);
            intentAction.setAction("com.sytavik.sytavik_service_watchdog.action.copyLoggerFiles");
            intentAction.setPackage(getPackageName());
            pendingIntent = PendingIntent.getService(this, 0, intentAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingIntent);
            builder.addAction(action);

            intentAction = new Intent(this, Service_WatchDog.class);
            intentAction.setAction("com.sytavik.sytavik_service_watchdog.action.appBeenden");
            intentAction.setPackage(getPackageName());
            pendingIntent = PendingIntent.getService(this, 0, intentAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            action = new NotificationCompat.Action(null, getString(R.string.notification_text_App_Beenden), pendingIntent);
            builder.addAction(action);
        }


        startForeground(NOTIFICATION_ID_WatchFog, builder.build());
    }

    private void meldenError(String info) {
        melden("E" + info);
        Logger.error(TAG_Class + "q{}", info);

    }

    private void meldenInfo(String info) {
        melden("I" + info);
        Logger.info(TAG_Class + " {}", info);

    }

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
        String stop = info.substring(0, 1);
        info = info.substring(1);
        info = stop + getTime() + info;
        listeMeldungen.add(info);
        sendToMainActivity(102, listeMeldungen);

    }


    private void sendRequest(String name) {
        sendRequest(angemeldeteApps.getObjectFormName(name));
    }

    private void sendRequest(AngemeldeteApps.ListenElement element) {
        if (element == null) {
            Logger.error(TAG_Class + "sendRequest element==null");
            return;
        }

        if (sendToClint(element.messenger, 1004, element)) {
            angemeldeteApps.setStatusFromApp(element.appName, 1);
            handler.sendMessageDelayed(Message.obtain(null, 104, element), 5000);
        } else {
            if (angemeldeteApps.getStatusFromApp(element.appName) == 2) {
                if (element.countNoAnswer >= 3) {
                    Logger.error(TAG_Class + "Status nach NOK weil sendToClint ein Fehler gemacht hat schon {}.mal", 3);
                    angemeldeteApps.setStatusFromApp(element.appName, 3);
                    meldenError("Wat: " + element.appName + "   " + getString(R.string.Meldung_Status_NOK_Request_konnte_zu_oft_nicht_gesendet_werden_Neustart));
                    appFinish_Teil_1(angemeldeteApps.getObjectFormName(element.appName));
                } else {
                    if (!handler.hasMessages(116))
                        handler.sendMessageDelayed(Message.obtain(null, 116, element), 7000);
                }
            }
        }
    }

    private void appFinish_Teil_1(AngemeldeteApps.ListenElement element) {
        if (element.getStatus() != 3) return;
        String appName = element.appName;
        String packgeName = angemeldeteApps.getpackgeName(appName);
        Logger.info(TAG_Class + "App beenden Teil 1");

        if (packgeName != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packgeName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("Finish", getString(R.string.app_name));
                startActivity(intent);
            }
            angemeldeteApps.setStatusFromApp(appName, 4);
            handler.sendMessageDelayed(Message.obtain(null, 114, element), 1000);

        }
    }

    private void appFinish_Teil_2(AngemeldeteApps.ListenElement element) {
        if (element.getStatus() != 4) return;
        String appName = element.appName;
        String packgeName = angemeldeteApps.getpackgeName(appName);
        Logger.info(TAG_Class + "App beenden Teil 2");

        //noinspection deprecation
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(packgeName);
        angemeldeteApps.setStatusFromApp(appName, 5);
        handler.sendMessageDelayed(Message.obtain(null, 105, appName), 4000);
    }


    private void appNewStart1(String appName) {

        int status = angemeldeteApps.getStatusFromApp(appName);
        Logger.info(TAG_Class + "Wat: {} neu starten Teil 1 APP: {}   Status: {}", appName, appName, status);
        if (status != 3 && status != 5) return;

        angemeldeteApps.setStatusFromApp(appName, 6);
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                Logger.info(TAG_Class + "Wat: bringe WatchDog im Vordergrund");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("Start", "Forground");
                startActivity(intent);
            } else {
                Logger.error(TAG_Class + "getIntent == null");
            }
        } catch (Exception e) {
            Logger.error(TAG_Class + "fatal error, eigene Actifity im Vordergrund bringen e: ");

        }
        handler.sendMessageDelayed(Message.obtain(null, 113, appName), 4000);
    }


    private boolean appNewStart2(String app) {
        if (angemeldeteApps.getCountVersuchterNeustarts(app) >= 10) {
            return false;
        } else {
            angemeldeteApps.addCountVersuchterNeustarts(app);
        }
        int status = angemeldeteApps.getStatusFromApp(app);
        if (status == 6 || status == 7) {
            meldenInfo("Wat: " + app + " neu starten Teil 2 Wat: " + app + "    Versuch: " + angemeldeteApps.getCountVersuchterNeustarts(app));
            Logger.info(TAG_Class + "Wat: {} neu starten Teil 2 APP: {}    Versuch: {}", app, app, angemeldeteApps.getCountVersuchterNeustarts(app));
            angemeldeteApps.setStatusFromApp(app, 7);

            String packgeName = angemeldeteApps.getpackgeName(app);
            if (packgeName != null) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packgeName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("Start", "WatchDog");
                        intent.putExtra("StartTime", System.currentTimeMillis());
                        startActivity(intent);
                    } else {
                        Logger.error(TAG_Class + "intent zum starten == null");
                    }
                } catch (Exception e) {
                    Logger.error("qqService_WatchDog : fatal error, überwachtes Actifity im Vordergrund bringen e: {}", e.toString());
                }
                handler.sendMessageDelayed(Message.obtain(null, 115, app), 60000);
            } else {

                Logger.error("qqService_WatchDog : packageName == null App Name: {}", app);
            }

        }
        return true;
    }

    private boolean sendToClint(Messenger messenger, int what, AngemeldeteApps.ListenElement element) {
        if (!(messenger == null || element.getStatus() != 2 && element.getStatus() != 1)) {
            try {
                messenger.send(Message.obtain(null, what, null));
                return true;

            } catch (DeadObjectException e) {
                Logger.error(TAG_Class + "App-Prozess tot", e);
                if (element.appName.equalsIgnoreCase("sytaVik")) {
                    meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart_weil_sytaVik_Service_nicht_mehr_erreichbar_ist));


                    if (handler.hasMessages(110)) {
                        handler.removeMessages(110);
                    }

                    // alle anderen Apps beenden und abmelden
                    for (AngemeldeteApps.ListenElement element1 : new ArrayList<>(angemeldeteApps.getListeApps())) {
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
                                        intent.putExtra("Finish", getString(R.string.app_name));
                                        startActivity(intent);
                                    }

                                }

                                element1.messenger.send(Message.obtain(null, 1100, null));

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

                    if (element.getStatus() != 6 && element.getStatus() != 7)
                        handler.sendMessageDelayed(Message.obtain(null, 117, element), 10000);

                } else {
                    Logger.error(TAG_Class + "Status nach NOK weil DeadObjectException bei PlugIn: {}", element.appName);
                    if (element.countDeadObjectException++ >= 10) {
                        meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart_weil_Service_nie_mehr_erreichbar_ist_DeadObjectException));
                        element.setStatus(3);
                        appFinish_Teil_1(element);
                    }
                    meldenInfo("Wat: " + element.appName + "DeadObjectException  count: " + element.countDeadObjectException);
                }


            } catch (RemoteException e) {
                element.setStatus(3);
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

    private void sendToMainActivity(int what, Object object) {
        if (messengerToActivityMain != null) {
            try {
                messengerToActivityMain.send(Message.obtain(null, what, object));
            } catch (Exception e) {
                Logger.error("qqService_WatchDog : fatal error, sendToMainActivity  e: {}", e.toString());
            }
        }
    }

    private void finishService() {
        Logger.info(TAG_Class + "finish service");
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
            notificationManager.cancel(NOTIFICATION_ID_WatchFog);
        notificationManager = null;

        stopSelf();

        messenger = null;
    }


    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 100:
                        if (!handler.hasMessages(100))
                            handler.sendEmptyMessageDelayed(100, 10500);

                        // Abfrage einer Applikation alle 10000 ms
                        handler.removeMessages(110);
                        handler.sendEmptyMessageDelayed(110, timeBetweenRequest);
                        return true;
                    case 1000:

                        Bundle bundleApp = (Bundle) msg.obj;
                        String newApp = bundleApp.getString("BundleAppName");
                        String packgeName = bundleApp.getString("Value");
                        angemeldeteApps.addApp(msg.replyTo, newApp, packgeName);
                        angemeldeteApps.setStatusFromApp(newApp, 0);

                        meldenInfo("Wat: " + newApp + "  V" + bundleApp.getString("BundleAppVersion", "-") + "  " + getString(R.string.Meldung_hat_sich_angemeldet));

                        timeBetweenRequest = 10000 / angemeldeteApps.getAnzahlAnmeldungen();
                        angemeldeteApps.setStatusFromApp(newApp, 2);
                        sendRequest(newApp);
                        handler.removeMessages(115, angemeldeteApps.getObjectFormName(newApp).appName);
                        return true;
                    case 1001:
                        Bundle bundleDelApp = (Bundle) msg.obj;
                        String appDelApp = bundleDelApp.getString("BundleAppName");
                        angemeldeteApps.delApp(appDelApp);
                        meldenInfo("Wat: " + appDelApp + "  " + getString(R.string.Meldung_hat_sich_abgemeldet));

                        if (!angemeldeteApps.isEinAppAngemeldet()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                stopForeground_KleinerSDK24();
                            } else {
                                stopForeground(STOP_FOREGROUND_DETACH);
                            }
                            sendToMainActivity(108, null);
                            finishService();
                        }
                        return true;


                    case 1002:
                        Bundle bundleMelden = (Bundle) msg.obj;
                        if (bundleMelden != null) {
                            melden(Objects.requireNonNull(bundleMelden.getString("Value")));
                        }
                        return true;

                    case 1003:

                        Bundle bundle = (Bundle) msg.obj;
                        String appRequest = bundle.getString("BundleAppName");
                        angemeldeteApps.setStatusFromApp(appRequest, 2);
                        // hier muss der Messenger neu gesetzt werden
                        angemeldeteApps.setMessenger(appRequest, msg.replyTo);
                        handler.removeMessages(104, angemeldeteApps.getObjectFormName(appRequest));
                        return true;
                    case 101:
                        if (msg.obj != null) {
                            messengerToActivityMain = (Messenger) msg.obj;
                            sendToMainActivity(102, listeMeldungen);
                        }
                        return true;

                    case 104:
                        AngemeldeteApps.ListenElement element = (AngemeldeteApps.ListenElement) msg.obj;
                        if (element.getStatus() == 1) {
                            meldenInfo("Wat: " + element.appName + "  " + getString(R.string.Meldung_App_Antwortet_nicht_Count) + (element.countNoAnswer + 1));
                            if (++element.countNoAnswer >= 3) {
                                meldenError("Wat: " + element.appName + "  " + getString(R.string.Meldung_Neustart));
                                Logger.error(TAG_Class + "Status nach NOK weil {}. keine Antwort", 3);
                                element.setStatus(3);
                                appFinish_Teil_1(element);
                            } else {
                                sendRequest(element);
                            }
                        }
                        return true;

                    case 109:
                        if (!handler.hasMessages(100))
                            handler.sendEmptyMessage(100);

                        break;
                    case 110:
                        // diese Abfrage wiederholt sich immer wieder, weil alle x ms hier raus eine Abfrage gesendet wird
                        AngemeldeteApps.ListenElement element110 = angemeldeteApps.getNextElement();
                        if (element110 != null) {

                            handler.sendEmptyMessageDelayed(110, timeBetweenRequest);
                            sendRequest(element110);

                        }
                        return true;
                    case 111:
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        return true;

                    case 113:
                        appNewStart2((String) msg.obj);
                        return true;
                    case 114:
                        appFinish_Teil_2((AngemeldeteApps.ListenElement) msg.obj);
                        return true;
                    case 115:
                        if (appNewStart2((String) msg.obj)) {
                            Logger.warn(TAG_Class + "erneuter Versuch das APP {} zu starten Versuch: {}", msg.obj, angemeldeteApps.getCountVersuchterNeustarts((String) msg.obj));
                            return true;
                        }
                        meldenError("Wat: " + msg.obj + "  " + getString(R.string.Meldung_Starten_der_App_leider_nicht_moeglich));
                        sendHTTP_Get();
                        return true;
                    case 116:
                        // sendet eine Request nochmal, weil die erste an die app nicht gesendet werden konnte
                        AngemeldeteApps.ListenElement element116 = (AngemeldeteApps.ListenElement) msg.obj;
                        element116.countNoAnswer++;
                        meldenInfo("Wat: " + element116.appName + "  " + getString(R.string.Meldung_Status_NOK_Request_konnte_nicht_gesendet_werden) + element116.countNoAnswer);
                        sendRequest(element116);
                        return true;
                    case 117:
                        AngemeldeteApps.ListenElement element2 = (AngemeldeteApps.ListenElement) msg.obj;
                        element2.setStatus(6);
                        appNewStart2(element2.appName);
                        return true;
                    case 105:
                        appNewStart1((String) msg.obj);
                        return true;

                    default:
                        Logger.error(TAG_Class + "unbekannter What:{}", msg.what);
                        return true;
                }
                // nach 109: zyklische Abfrage starten
                if (!handler.hasMessages(100)) {
                    handler.sendEmptyMessageDelayed(100, 10500);
                }
                // Abfrage einer Applikation alle 10000 ms
                handler.removeMessages(110);
                handler.sendEmptyMessageDelayed(110, timeBetweenRequest);
            } catch (Exception e) {
                Logger.error(TAG_Class + "fatal error, what:{}, e:{}", msg.what, e.toString());
            }
            return true;
        }
    }


    private String getTime() {
        final String DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        Date date = new Date();
        return formatter.format(date) + " : ";
    }
}
