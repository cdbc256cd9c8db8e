/*
 * Stand-in für ein Client-App des WatchDogs (ein anderes Programm, kein Teil des Apps): ist mit
 * einer Launcher-Activity installiert, bindet sich an Service_WatchDog, meldet sich an (1000),
 * beantwortet jede Anfrage (1004) mit 1003, meldet (1002), meldet sich ab (1001) und zeigt an, was
 * es erhält. Es kann verstummen, sein Prozess kann sterben (sein Messenger wirft dann
 * DeadObjectException), und ein defektes App startet nicht wieder.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_watchdog.Service_WatchDog;

import java.util.ArrayList;
import java.util.List;

public class ClientApp {
    final String name, paket, version;
    public boolean stumm, defekt;
    /** Was das App erlebt hat: empfangene Codes und Starts durch den WatchDog, z.B. "1004", "Finish", "Start=WatchDog". */
    public final List<String> erlebt = new ArrayList<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper(), this::empfangen);
    private Prozess prozess;
    private Messenger dienst;

    /** Der Messenger eines Prozesses: nach dessen Tod wirft er DeadObjectException. */
    private class Prozess extends IMessenger.Stub {
        boolean tot;

        @Override
        public void send(Message msg) throws RemoteException {
            if (tot) throw new DeadObjectException();
            handler.sendMessage(Message.obtain(msg));
        }
    }

    private final ServiceConnection verbindung = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            if (binder == null) {
                System.out.println("  [" + name + "] Service_WatchDog nicht erreichbar");
                return;
            }
            dienst = new Messenger(binder);
            Bundle anmeldung = bundle();
            anmeldung.putString("Value", paket);
            anmeldung.putString("BundleAppVersion", version);
            senden(1000, anmeldung);
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            dienst = null;
        }
    };

    public ClientApp(Context context, String name, String paket, String version) {
        this.context = context;
        this.name = name;
        this.paket = paket;
        this.version = version;
        PackageInfo info = new PackageInfo();
        info.packageName = paket;
        info.versionName = version;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(paket, paket + ".Start");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Ein neuer Prozess: bindet sich und meldet sich an. */
    public void starten() {
        trennen();
        prozess = new Prozess();
        stumm = false;
        context.bindService(new Intent(context, Service_WatchDog.class), verbindung, Context.BIND_AUTO_CREATE);
    }

    /** Vom WatchDog über die Launcher-Activity gestartet. */
    void gestartet(Intent intent) {
        erlebt.add(intent.hasExtra("Finish") ? "Finish" : "Start=" + intent.getStringExtra("Start"));
        if (intent.hasExtra("Finish")) {
            System.out.println("  [" + name + "] beendet sich (Finish: " + intent.getStringExtra("Finish") + ")");
            trennen();
        } else if (defekt) {
            System.out.println("  [" + name + "] gestartet mit Start=" + intent.getStringExtra("Start") + ", startet aber nicht");
        } else {
            System.out.println("  [" + name + "] gestartet mit Start=" + intent.getStringExtra("Start"));
            starten();
        }
    }

    public void melden(String text) {
        Bundle meldung = bundle();
        meldung.putString("Value", text);
        senden(1002, meldung);
    }

    public void abmelden() {
        senden(1001, bundle());
        trennen();
    }

    public void prozessBeenden() {
        if (prozess.tot) return;
        prozess.tot = true;
        System.out.println("  [" + name + "] Prozess beendet");
        trennen();
    }

    private void trennen() {
        if (dienst == null) return;
        dienst = null;
        context.unbindService(verbindung);
    }

    private boolean empfangen(Message msg) {
        erlebt.add(String.valueOf(msg.what));
        switch (msg.what) {
            case 1004 -> {
                System.out.println("  [" + name + "] erhält 1004: Anfrage" + (stumm ? ", antwortet nicht" : ", antwortet 1003"));
                if (!stumm) senden(1003, bundle());
            }
            case 1005 -> System.out.println("  [" + name + "] erhält 1005: vom Benutzer beendet");
            case 1100 -> System.out.println("  [" + name + "] erhält 1100: beenden");
            default -> System.out.println("  [" + name + "] erhält " + msg.what);
        }
        return true;
    }

    private Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putString("BundleAppName", name);
        return bundle;
    }

    private void senden(int what, Bundle bundle) {
        if (dienst == null) return;
        Message msg = Message.obtain(null, what, bundle);
        msg.replyTo = new Messenger(prozess);
        try {
            dienst.send(msg);
        } catch (RemoteException e) {
            System.out.println("  [" + name + "] Senden fehlgeschlagen: " + e);
        }
    }
}
