/*
 * Der Teil des Hosts (kein Teil des Apps): spielt unter Robolectric das Telefon. Es startet
 * MainActivity wie der Launcher, erzeugt Service_WatchDog für startForegroundService und
 * bindService, liefert die Intents und Activities aus, die das App startet, schließt eine Activity,
 * die sich beendet, lässt die Zeit laufen und zeigt, was der Bildschirm, die Dialoge und die
 * Benachrichtigung zeigen. Die Handlungen des Benutzers und der Client-Apps kommen als Schritte.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytavik.sytavik_watchdog.Allgemeine_Konstanten;
import com.sytavik.sytavik_watchdog.MainActivity;
import com.sytavik.sytavik_watchdog.R;
import com.sytavik.sytavik_watchdog.Service_WatchDog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Telefon {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> bildschirm;
    public Service_WatchDog dienst;
    private ServiceController<Service_WatchDog> dienstController;
    public final Map<String, ClientApp> clients = new LinkedHashMap<>();
    private final Set<Dialog> gezeigteDialoge = new HashSet<>();
    private final List<String> gezeigteZeilen = new ArrayList<>();
    private MainActivity gezeigteActivity;
    private String gezeigteStartZeit;
    private String letzteBenachrichtigung = "  Benachrichtigung: keine";
    private int startId;

    public Telefon() {
        Robolectric.setupContentProvider(MedienSpeicher.class, "media");
    }

    /** Ein Schritt, z.B. "starte", "starte APP", "erlaube overlay", "warte 5", "client sytaVik com.sytavik 2.1". */
    public void schritt(String zeile) {
        String[] w = zeile.trim().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        System.out.println("> " + zeile.trim());
        switch (w[0]) {
            case "starte" -> {
                Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (w.length > 1) start.putExtra("Start", w[1]);
                app.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            case "erlaube" -> {
                switch (w[1]) {
                    case "benachrichtigung" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    case "overlay" -> ShadowSettings.setCanDrawOverlays(true);
                    case "akku" -> shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                    default -> throw new IllegalArgumentException("erlaube benachrichtigung|overlay|akku");
                }
            }
            case "warte" -> {
                for (int s = 0; s < Integer.parseInt(w[1]); s++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    versorgen();
                }
            }
            case "xiaomi" -> {
                ShadowBuild.setManufacturer("Xiaomi");
                ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
            }
            case "tippe" -> tippen(w[1]);
            case "berechtigung" -> berechtigungBeantworten(w[1].equals("ja"));
            case "zurueck" -> bildschirm.get().onBackPressed();
            case "stopp" -> app.startService(new Intent(app, Service_WatchDog.class).setAction(Allgemeine_Konstanten.ACTION.STOPFOREGROUND_ACTION));
            case "client" -> {
                String[] paketVersion = w[2].split("\\s+");
                ClientApp client = new ClientApp(app, w[1], paketVersion[0], paketVersion[1]);
                clients.put(client.paket, client);
                client.starten();
            }
            case "meldung" -> client(w[1]).melden(w[2]);
            case "stumm" -> client(w[1]).stumm = true;
            case "tot" -> client(w[1]).prozessBeenden();
            case "defekt" -> { client(w[1]).defekt = true; client(w[1]).prozessBeenden(); }
            case "abmelden" -> client(w[1]).abmelden();
            case "log" -> {
                File log = new File(System.getProperty(app.getString(R.string.key_LogHome)), System.getProperty(app.getString(R.string.key_Filneme_Log)) + ".txt");
                System.out.println("  [Telefon] " + log);
                try {
                    Files.readAllLines(log.toPath()).forEach(l -> System.out.println("    " + l));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            default -> throw new IllegalArgumentException("unbekannter Schritt: " + zeile);
        }
        versorgen();
    }

    private ClientApp client(String name) {
        return clients.values().stream().filter(c -> c.name.equalsIgnoreCase(name)).findFirst().orElseThrow();
    }

    /** Die Antwort des Benutzers auf die letzte Anfrage nach Berechtigungen geht an MainActivity. */
    private void berechtigungBeantworten(boolean ja) {
        ShadowActivity.PermissionsRequest anfrage = shadowOf(bildschirm.get()).getLastRequestedPermission();
        if (ja) shadowOf(app).grantPermissions(anfrage.requestedPermissions);
        else shadowOf(app).denyPermissions(anfrage.requestedPermissions);
        int[] ergebnis = Arrays.stream(anfrage.requestedPermissions).mapToInt(app::checkSelfPermission).toArray();
        bildschirm.get().onRequestPermissionsResult(anfrage.requestCode, anfrage.requestedPermissions, ergebnis);
    }

    /** Tippen auf einen Knopf des obersten offenen Dialogs, auf die Benachrichtigung oder auf eine ihrer Aktionen. */
    private void tippen(String was) {
        if (was.equals("ok") || was.equals("abbrechen")) {
            List<Dialog> offen = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
            if (offen.isEmpty()) throw new IllegalStateException("kein Dialog offen");
            Button knopf = ((AlertDialog) offen.get(offen.size() - 1)).getButton(was.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            if (knopf.getVisibility() != View.VISIBLE) throw new IllegalStateException("der Dialog hat keinen Knopf " + was);
            knopf.performClick();
            return;
        }
        Notification n = shadowOf(benachrichtigungen()).getAllNotifications().get(0);
        PendingIntent ziel = switch (was) {
            case "benachrichtigung" -> n.contentIntent;
            case "kopieren" -> n.actions[0].actionIntent;
            case "beenden" -> n.actions[1].actionIntent;
            default -> throw new IllegalArgumentException("tippe ok|abbrechen|benachrichtigung|kopieren|beenden");
        };
        try {
            ziel.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        if (was.equals("kopieren")) {
            versorgen();
            File ordner = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/_sytaVik/Logger");
            for (File datei : Objects.requireNonNullElse(ordner.listFiles(), new File[0]))
                System.out.println("  [Telefon] " + datei + " (" + datei.length() + " Bytes)");
        }
    }

    /** Was das Telefon selbst tut: Dienste und Activities starten, beendete schließen, Zeit laufen lassen. */
    public void versorgen() {
        for (boolean weiter = true; weiter; ) {
            shadowOf(Looper.getMainLooper()).idle();
            weiter = diensteStarten();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                activityStarten(intent);
                weiter = true;
            }
            if (bildschirm != null && bildschirm.get().isFinishing()) {
                bildschirm.pause().stop().destroy();
                bildschirm = null;
                System.out.println("  [Telefon] MainActivity geschlossen");
                weiter = true;
            }
            if (dienst != null && shadowOf(dienst).isStoppedBySelf()) {
                // The service is destroyed as soon as it stops itself, even while clients are
                // still bound. Android keeps a stopped service with BIND_AUTO_CREATE bindings
                // alive until they unbind.
                dienstController.destroy();
                dienst = null;
                shadowOf(app).setComponentNameAndServiceForBindService(null, null);
                System.out.println("  [Telefon] Service_WatchDog beendet");
            }
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            String beendet = shadowOf(am).getBackgroundPackage();
            if (beendet != null) {
                ReflectionHelpers.setField(shadowOf(am), "backgroundPackage", null);
                System.out.println("  [Telefon] Hintergrundprozess beendet: " + beendet);
                if (clients.containsKey(beendet)) clients.get(beendet).prozessBeenden();
            }
        }
        zeigen();
    }

    /** Liefert die gestarteten Dienst-Intents aus; true, wenn es welche gab. */
    private boolean diensteStarten() {
        boolean gestartet = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; gestartet = true) dienstStarten(intent);
        return gestartet;
    }

    private void dienstStarten(Intent intent) {
        // Unlike Android, a started intent without an action never reaches onStartCommand here.
        if (intent.getAction() == null) return; // Robolectric führt auch bindService hier auf
        if (dienst == null) {
            dienstController = Robolectric.buildService(Service_WatchDog.class, intent).create();
            dienst = dienstController.get();
            // Only a start intent creates the service here, whereas Android's BIND_AUTO_CREATE
            // also creates it when a client binds first.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service_WatchDog.class), dienst.onBind(intent));
            System.out.println("  [Telefon] Service_WatchDog erzeugt");
        }
        dienst.onStartCommand(intent, 0, ++startId);
    }

    private void activityStarten(Intent intent) {
        ComponentName ziel = intent.getComponent();
        String paket = ziel != null ? ziel.getPackageName() : intent.getPackage();
        if (ziel != null && ziel.getClassName().equals(MainActivity.class.getName())) {
            if (bildschirm != null) {
                System.out.println("  [Telefon] MainActivity kommt in den Vordergrund");
                return;
            }
            System.out.println("  [Telefon] MainActivity startet" + (intent.hasExtra("Start") ? ", Start=" + intent.getStringExtra("Start") : ""));
            bildschirm = Robolectric.buildActivity(MainActivity.class, intent).create();
            diensteStarten();
            if (bildschirm.get().isFinishing()) return;
            bildschirm.start().postCreate(null).resume().visible();
            if (shadowOf(bildschirm.get()).getLastRequestedPermission() != null)
                System.out.println("  [Telefon] Berechtigungen angefragt: " + Arrays.toString(shadowOf(bildschirm.get()).getLastRequestedPermission().requestedPermissions));
        } else if (paket != null && clients.containsKey(paket)) {
            clients.get(paket).gestartet(intent);
        } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // Other intents, such as those for settings screens, are only printed and no activity
            // runs, unlike Android, which would open their target.
            System.out.println("  [Telefon] geöffnet: " + intent);
        }
    }

    private NotificationManager benachrichtigungen() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Zeigt neue Dialoge, den Bildschirm mit seinen neuen Zeilen und die Benachrichtigung, wenn sie sich ändert. */
    private void zeigen() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (gezeigteDialoge.add(dialog) && dialog instanceof AlertDialog alert)
                System.out.println("  Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
        }
        MainActivity activity = bildschirm == null ? null : bildschirm.get();
        List<String> zeilen = new ArrayList<>();
        if (activity != null) {
            for (int i = 1; i <= 39; i++) {
                TextView text = activity.findViewById(activity.getResources().getIdentifier("Text" + i, "id", app.getPackageName()));
                if (text != null && text.length() > 0)
                    zeilen.add((text.getCurrentTextColor() == activity.getColor(R.color.colorTextFehler) ? " (Fehler): " : ": ") + text.getText());
            }
        }
        if (activity != gezeigteActivity) {
            gezeigteActivity = activity;
            gezeigteZeilen.clear();
            if (activity != null) System.out.println("  Bildschirm: " + activity.getSupportActionBar().getTitle());
        }
        TextView startZeit = activity == null ? null : activity.findViewById(R.id.StartZeit);
        if (startZeit != null && !startZeit.getText().toString().equals(gezeigteStartZeit))
            System.out.println("    StartZeit: " + startZeit.getText());
        gezeigteStartZeit = startZeit == null ? null : startZeit.getText().toString();
        // neue Meldungen stehen oben, die gezeigten rücken nach unten
        int neu = 0;
        while (!zeilen.subList(neu, zeilen.size()).equals(gezeigteZeilen.subList(0, Math.min(gezeigteZeilen.size(), zeilen.size() - neu)))) neu++;
        for (int i = 0; i < neu; i++)
            System.out.println("    Text" + (i + 1) + zeilen.get(i));
        gezeigteZeilen.clear();
        gezeigteZeilen.addAll(zeilen);
        StringBuilder stand = new StringBuilder();
        for (Notification n : shadowOf(benachrichtigungen()).getAllNotifications()) {
            stand.append("  Benachrichtigung: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
                    .append(String.format(" | Farbe #%06X", n.color & 0xFFFFFF));
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                stand.append(" | [").append(a.title).append(']');
        }
        if (stand.isEmpty()) stand.append("  Benachrichtigung: keine");
        if (!stand.toString().equals(letzteBenachrichtigung)) System.out.println(stand);
        letzteBenachrichtigung = stand.toString();
    }
}
