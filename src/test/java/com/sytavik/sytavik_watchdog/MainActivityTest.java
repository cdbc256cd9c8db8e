/*
 * Robolectric tests of the ways MainActivity can start, driven step by step through the host
 * Telefon. Each test grants or withholds the overlay and battery-optimisation exceptions, issues a
 * start step, then advances time in whole seconds to see whether the screen closes on its own. The
 * checks cover the action bar title, the foreground notification and its two actions, the
 * permission dialogs, and the order and colours of the message lines. Before each test the static
 * fields of MainActivity are reset so that every test begins with a first start.
 */
package com.sytavik.sytavik_watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Telefon;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Telefon telefon;

    @Before
    public void neuesTelefon() {
        MainActivity.firstStart = true;
        // The marker lets the first test prove that a start overwrites startzeit.
        MainActivity.startzeit = "----";
        telefon = new Telefon();
    }

    /**
     * Grants both exceptions. As the tests below show, a first start then closes its screen by
     * itself.
     */
    private void ausnahmenErteilt() {
        telefon.schritt("erlaube overlay");
        telefon.schritt("erlaube akku");
    }

    @Test
    public void ersterStartStartetDienstImVordergrundUndFragtNachAusnahmen() {
        telefon.schritt("starte");

        MainActivity activity = telefon.bildschirm.get();
        assertEquals("sytaVik WatchDog Version: 1.0", activity.getSupportActionBar().getTitle());
        assertNotEquals("----", MainActivity.startzeit);
        // The activity itself asks for POST_NOTIFICATIONS on a first start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Notification n = shadowOf(telefon.dienst).getLastForegroundNotification();
        assertEquals("sytaVik WatchDog V1.0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Logger Dateien kopieren", n.actions[0].title.toString());
        assertEquals("App beenden", n.actions[1].title.toString());
        // Without either exception two dialogs are shown, and the overlay request is the latest
        // one.
        AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Berechtigung erforderlich", shadowOf(overlay).getTitle().toString());
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        telefon.schritt("warte 5");
        assertNotNull("ohne Ausnahmen bleibt der Bildschirm offen", telefon.bildschirm);
    }

    @Test
    public void miuiDialogOeffnetDieAppEinstellungen() {
        // Sets the manufacturer and a system version property before the start, so the activity
        // shows an extra dialog whose positive button leads to the app details settings.
        telefon.schritt("xiaomi");
        telefon.schritt("starte");

        AlertDialog miui = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MIUI Berechtigungen", shadowOf(miui).getTitle().toString());
        miui.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the click so that queued work runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent einstellungen = shadowOf(telefon.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, einstellungen.getAction());
        assertEquals("package:com.sytavik.sytavik_watchdog", einstellungen.getDataString());
    }

    @Test
    public void ersterStartMitAusnahmenSchliesstNach2Sekunden() {
        ausnahmenErteilt();
        telefon.schritt("starte");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Time moves in one-second steps, so the close falls between the first and the second
        // second.
        telefon.schritt("warte 1");
        assertNotNull(telefon.bildschirm);
        telefon.schritt("warte 1");
        assertNull(telefon.bildschirm);
        assertNotNull("der Dienst läuft weiter", telefon.dienst);
    }

    @Test
    public void mitOverlayAberOhneAkkuAusnahmeFragtDerErsteStartNachDerAusnahmeUndBleibtOffen() {
        // With only the overlay granted, the battery-optimisation request is shown instead, and
        // the screen stays open.
        telefon.schritt("erlaube overlay");
        telefon.schritt("starte");
        assertEquals("Batterieoptimierung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        telefon.schritt("warte 5");
        assertNotNull(telefon.bildschirm);
    }

    @Test
    public void spaetererStartZeigtStartzeitUndMeldungenNeuesteZuerst() {
        ausnahmenErteilt();
        telefon.schritt("starte");
        telefon.schritt("warte 3");
        // By this point the first start has closed its screen within the three seconds. The client
        // then registers and reports, and the second starte counts as a later start, which shows
        // the stored messages.
        telefon.schritt("client Licht com.sytavik.licht 0.9");
        telefon.schritt("meldung Licht ELampe defekt");
        telefon.schritt("starte");

        MainActivity activity = telefon.bildschirm.get();
        assertEquals(MainActivity.startzeit, ((TextView) activity.findViewById(R.id.StartZeit)).getText().toString());
        TextView text1 = activity.findViewById(R.id.Text1), text2 = activity.findViewById(R.id.Text2);
        // substring(19) skips the first 19 characters of each line, so only the text after them is
        // compared. The leading E of the reported text is not shown, but it puts the line in the
        // error colour. The newest message stands in Text1, above the registration line.
        assertEquals(" : Lampe defekt", text1.getText().toString().substring(19));
        assertEquals(activity.getColor(R.color.colorTextFehler), text1.getCurrentTextColor());
        assertEquals(" : Wat: Licht  V0.9  hat sich angemeldet", text2.getText().toString().substring(19));
        assertEquals(activity.getColor(R.color.colorTextLog), text2.getCurrentTextColor());
        telefon.schritt("warte 5");
        assertNotNull("ein späterer Start durch Bedienung bleibt offen", telefon.bildschirm);
    }

    @Test
    public void startDurchAnderesAppUndInDenVordergrund() {
        ausnahmenErteilt();
        // starte APP puts Start=APP into the launch intent, which marks the start as coming from
        // another app.
        telefon.schritt("starte APP");
        telefon.schritt("warte 1");
        assertNotNull(telefon.bildschirm);
        telefon.schritt("warte 1");
        assertNull("erster Start durch ein anderes App schließt nach 2 s", telefon.bildschirm);

        // The same process has already made a first start, so this APP start must close the screen
        // before any time passes.
        telefon.schritt("starte APP");
        assertNull("späterer Start durch ein anderes App schließt sofort", telefon.bildschirm);

        // A start with Start=Forground again keeps the screen open for one second and closes it
        // after the second one.
        telefon.schritt("starte Forground");
        telefon.schritt("warte 1");
        assertNotNull(telefon.bildschirm);
        telefon.schritt("warte 1");
        assertNull(telefon.bildschirm);
    }
}
