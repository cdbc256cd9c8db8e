/*
 * Robolectric tests of Service_WatchDog, driven through the host Telefon with ClientApp clients
 * that bind to the service and exchange message codes with it. Each test starts from a running
 * service whose screen has already closed. Clients then register, fall silent, die, turn
 * defective, report or unregister while time advances in seconds. The checks read the service's
 * private message list by reflection, the codes and launches each client received, and the
 * notification. Code 1004 is the query a client answers. 1005 reaches every client when the user
 * ends the app from the notification, and 1100 reaches the others when sytaVik is restarted.
 */
package com.sytavik.sytavik_watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.ClientApp;
import host.Telefon;

@RunWith(RobolectricTestRunner.class)
public class Service_WatchDogTest {
    private Telefon telefon;

    /** Der Dienst läuft im Vordergrund, der Bildschirm hat sich geschlossen. */
    @Before
    public void dienstLaeuft() {
        // With both exceptions granted, a first start closes its screen within the three seconds
        // waited below, leaving only the service.
        MainActivity.firstStart = true;
        telefon = new Telefon();
        telefon.schritt("erlaube overlay");
        telefon.schritt("erlaube akku");
        telefon.schritt("starte");
        telefon.schritt("warte 3");
    }

    private List<String> meldungen() {
        // listeMeldungen is private to the service and is read by reflection. The helpers match on
        // how entries end, because each entry begins with other characters, such as the level
        // letter.
        return ReflectionHelpers.getField(telefon.dienst, "listeMeldungen");
    }

    private boolean gemeldet(String text) {
        return meldungen().stream().anyMatch(m -> m.endsWith(text));
    }

    /** Lässt Sekunde um Sekunde vergehen, bis text gemeldet ist. */
    private void warteAuf(String text) {
        // The check runs before each step, so a message that never comes fails the test after 120
        // simulated seconds.
        for (int s = 0; !gemeldet(text); s++) {
            assertTrue("nicht gemeldet: " + text, s < 120);
            telefon.schritt("warte 1");
        }
    }

    private ClientApp client(String name, String paket) {
        // The step installs the package, binds to the service and sends registration 1000 with
        // version 1.0.
        telefon.schritt("client " + name + " " + paket + " 1.0");
        return telefon.clients.get(paket);
    }

    @Test
    public void clientMeldetSichAnUndWirdAbgefragt() {
        ClientApp licht = client("Licht", "com.sytavik.licht");
        assertTrue(gemeldet("Wat: Licht  V1.0  hat sich angemeldet"));
        // Within 20 s of registering, the client must have received at least one query.
        telefon.schritt("warte 20");
        assertTrue(licht.erlebt.contains("1004"));
    }

    @Test
    public void zweiClientsWerdenReihumAlleFuenfSekundenAbgefragtUndBleibenOk() {
        ClientApp licht = client("Licht", "com.sytavik.licht"), shelly = client("Shelly", "com.sytavik.shelly");
        telefon.schritt("warte 30"); // eine Anfrage bei der Anmeldung, dann zwei reihum
        assertEquals(3, licht.erlebt.stream().filter("1004"::equals).count());
        assertEquals(3, shelly.erlebt.stream().filter("1004"::equals).count());
        assertFalse(meldungen().stream().anyMatch(m -> m.contains("antwortet nicht")));
    }

    @Test
    public void clientDerNichtAntwortetWirdBeimDrittenMalNeuGestartet() {
        ClientApp licht = client("Licht", "com.sytavik.licht");
        // A silent client stays bound but stops answering 1004.
        telefon.schritt("stumm Licht");
        // The no-answer lines carry the name in lower case, unlike the registration line. Two
        // missed answers are only reported; the third starts the restart.
        warteAuf("Wat: licht  antwortet nicht, Anzahl: 2");
        assertFalse(gemeldet("wird neu gestartet"));
        assertFalse(licht.erlebt.contains("Finish"));

        warteAuf("Wat: licht  antwortet nicht, Anzahl: 3");
        assertTrue(gemeldet("Wat: licht  antwortet nicht mehr, wird neu gestartet"));
        // A restart first sends the client a Finish launch, then a launch with Start=WatchDog. The
        // restarted client registers again, which gives the second registration line.
        telefon.schritt("warte 10");
        assertEquals(List.of("Finish", "Start=WatchDog"), licht.erlebt.stream().filter(e -> e.contains("=") || e.equals("Finish")).toList());
        assertEquals(2, meldungen().stream().filter(m -> m.endsWith("Wat: Licht  V1.0  hat sich angemeldet")).count());
    }

    @Test
    public void nachZehnStartversuchenWirdDerAutomatisierungsEndpunktGerufen() throws Exception {
        // A local HTTP server on localhost:8765 answers /Boot with 200 and counts down the latch,
        // so the test can see that the service called it.
        CountDownLatch boot = new CountDownLatch(1);
        HttpServer endpunkt = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        endpunkt.createContext("/Boot", anfrage -> {
            anfrage.sendResponseHeaders(200, -1);
            anfrage.close();
            boot.countDown();
        });
        endpunkt.start();
        try {
            ClientApp licht = client("Licht", "com.sytavik.licht");
            telefon.schritt("stumm Licht");
            warteAuf("Wat: licht neu starten Teil 2 Wat: licht    Versuch: 1");
            telefon.schritt("warte 50"); // der Wiederholungsauftrag des gelungenen Neustarts zählt keinen Versuch mehr
            // defekt kills the process, and every later launch does nothing, so each further
            // restart attempt fails.
            telefon.schritt("defekt Licht");
            telefon.schritt("warte 800");
            // 1 + 10 means the one successful restart before the client turned defective plus ten
            // failed attempts.
            assertEquals(1 + 10, licht.erlebt.stream().filter("Start=WatchDog"::equals).count());
            assertTrue(gemeldet("Wat: licht neu starten Teil 2 Wat: licht    Versuch: 10"));
            assertTrue(gemeldet("Wat: licht  Starten des Apps leider nicht möglich"));
            // The request arrives on the HTTP server's own thread, so the test waits up to 10 real
            // seconds for it rather than simulated time.
            assertTrue("Endpunkt nicht gerufen", boot.await(10, TimeUnit.SECONDS));
        } finally {
            endpunkt.stop(0);
        }
    }

    @Test
    public void meldungenDerClientsKommenInDieListe() {
        client("Licht", "com.sytavik.licht");
        telefon.schritt("meldung Licht ELampe defekt");
        telefon.schritt("meldung Licht IAlles gut");
        List<String> meldungen = meldungen();
        // The first character of the reported text becomes the leading level letter of the entry,
        // and the rest follows after " : ".
        assertTrue(meldungen.get(meldungen.size() - 2).startsWith("E") && meldungen.get(meldungen.size() - 2).endsWith(" : Lampe defekt"));
        assertTrue(meldungen.get(meldungen.size() - 1).startsWith("I") && meldungen.get(meldungen.size() - 1).endsWith(" : Alles gut"));
    }

    @Test
    public void nachDerLetztenAbmeldungEndenDienstBenachrichtigungUndBildschirm() {
        client("Licht", "com.sytavik.licht");
        client("Shelly", "com.sytavik.shelly");
        // The screen is opened so the test can check that it closes along with the service.
        telefon.schritt("starte");
        telefon.schritt("abmelden Licht");
        assertTrue(gemeldet("Wat: Licht  hat sich abgemeldet"));
        assertNotNull(telefon.dienst);

        // Shelly is the last registered client. Its unregistering must stop the service, close the
        // screen and remove the notification, while Licht alone left the service running.
        telefon.schritt("abmelden Shelly");
        assertNull(telefon.dienst);
        assertNull(telefon.bildschirm);
        assertNull(benachrichtigung());
    }

    @Test
    public void istSytaVikTotWerdenDieAnderenBeendetUndSytaVikNeuGestartet() {
        // sytaVik registers under com.sytavik.main. When its process dies, the others are told to
        // finish, each receives 1100, and only the sytaVik entry stays registered.
        ClientApp sytaVik = client("sytaVik", "com.sytavik.main");
        ClientApp licht = client("Licht", "com.sytavik.licht"), shelly = client("Shelly", "com.sytavik.shelly");
        telefon.schritt("tot sytaVik");
        warteAuf("Wat: sytavik  ist nicht mehr erreichbar, alle Apps werden neu gestartet");
        assertTrue(licht.erlebt.containsAll(List.of("Finish", "1100")));
        assertTrue(shelly.erlebt.containsAll(List.of("Finish", "1100")));
        assertTrue(gemeldet("Wat: licht  wird beendet, weil sytaVik neu gestartet wird"));
        assertTrue(gemeldet("Wat: shelly  wird beendet, weil sytaVik neu gestartet wird"));
        assertEquals(1, ((AngemeldeteApps) ReflectionHelpers.getField(telefon.dienst, "angemeldeteApps")).getAnzahlAnmeldungen());

        // Within ten more seconds sytaVik itself is launched with Start=WatchDog.
        telefon.schritt("warte 10");
        assertTrue(sytaVik.erlebt.contains("Start=WatchDog"));
    }

    @Test
    public void stoppAktionBeendetDenDienst() {
        // The step sends STOPFOREGROUND_ACTION to the service.
        telefon.schritt("stopp");
        assertNull(telefon.dienst);
        assertNull(benachrichtigung());
    }

    /**
     * Returns the first posted notification, or null once the foreground notification has been
     * removed.
     */
    private Notification benachrichtigung() {
        List<Notification> alle = shadowOf((NotificationManager) telefon.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return alle.isEmpty() ? null : alle.get(0);
    }

    @Test
    public void loggerDateienKopierenErsetztFruehereKopienUndZeigtEsInDerBenachrichtigung() throws Exception {
        // The log folder is named by a system property whose key is a string resource. Both files
        // placed there are expected among the copies.
        File log = new File(System.getProperty(telefon.app.getString(R.string.key_LogHome)), "test_log.txt");
        Files.writeString(log.toPath(), "erste");
        Files.writeString(new File(log.getParentFile(), "alt.log").toPath(), "alt");
        // Without POST_NOTIFICATIONS, tapping the action leaves the notification label unchanged.
        telefon.schritt("tippe kopieren");
        assertEquals("ohne Berechtigung bleibt die Benachrichtigung", "Logger Dateien kopieren", benachrichtigung().actions[0].title.toString());
        telefon.schritt("warte 2");

        // With the permission, the label changes to kopiert in the transfer colour and returns to
        // the normal label and colour after two seconds.
        telefon.schritt("erlaube benachrichtigung");
        Files.writeString(log.toPath(), "zweite");
        telefon.schritt("tippe kopieren");
        assertEquals("Logger Dateien kopiert", benachrichtigung().actions[0].title.toString());
        assertEquals(telefon.app.getColor(R.color.colorFileTansferPush), benachrichtigung().color);
        telefon.schritt("warte 2");
        assertEquals("Logger Dateien kopieren", benachrichtigung().actions[0].title.toString());
        assertEquals(telefon.app.getColor(R.color.colorknXpressoGruen), benachrichtigung().color);

        // After two copies each file exists only once in Documents/_sytaVik/Logger, and
        // test_log.txt holds the newer content, so a later copy replaces the earlier one.
        try (Cursor kopien = telefon.app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + " = ?", new String[]{"Documents/_sytaVik/Logger/"}, null)) {
            int anzahl = 0;
            int anzahlLog = 0;
            while (kopien.moveToNext()) {
                if (kopien.getString(0).equals("test_log.txt")) anzahl++;
                if (kopien.getString(0).equals("alt.log")) anzahlLog++;
            }
            assertEquals(1, anzahl);
            assertEquals(1, anzahlLog);
        }
        assertEquals("zweite", Files.readString(new File(Environment.getExternalStorageDirectory(), "Documents/_sytaVik/Logger/test_log.txt").toPath()));
    }

    @Test
    public void appBeendenSagtEsAllenClientsUndBeendetDenDienst() {
        ClientApp licht = client("Licht", "com.sytavik.licht"), shelly = client("Shelly", "com.sytavik.shelly");
        // The second notification action ends the app: every client receives 1005 before the
        // service stops.
        telefon.schritt("tippe beenden");
        assertTrue(licht.erlebt.contains("1005"));
        assertTrue(shelly.erlebt.contains("1005"));
        assertNull(telefon.dienst);
        assertNull(benachrichtigung());
    }

    @Test
    public void tippenAufDieBenachrichtigungOeffnetDasApp() {
        // Tapping the notification body must open MainActivity again.
        telefon.schritt("tippe benachrichtigung");
        assertNotNull(telefon.bildschirm);
    }
}
