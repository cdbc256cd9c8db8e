/*
 * Robolectric tests of AngemeldeteApps, which registers apps by name and package. The tests check
 * that name lookups ignore case, that getNextElement keeps cycling after an entry is removed, and
 * that an OK status clears the failure counters without cutting short a restart that is under way.
 */
package com.sytavik.sytavik_watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AngemeldeteAppsTest {
    private final AngemeldeteApps apps = new AngemeldeteApps();

    @Test
    public void namenPassenOhneRuecksichtAufGrossUndKleinschreibung() {
        // The two names differ only in case, so the second addApp is expected to be dropped as a
        // duplicate and the first package name kept.
        apps.addApp(null, "SytaVik", "com.sytavik.main");
        apps.addApp(null, "SYTAVIK", "com.sytavik.anders");
        assertEquals(1, apps.getAnzahlAnmeldungen());
        assertEquals("com.sytavik.main", apps.getpackgeName("sytavik"));
        apps.delApp("sytaVIK");
        assertNull(apps.getNextElement());
    }

    @Test
    public void reihumAuchNachdemDieListeKuerzerWurde() {
        apps.addApp(null, "a", "pa");
        apps.addApp(null, "b", "pb");
        apps.addApp(null, "c", "pc");
        assertEquals("a", apps.getNextElement().appName);
        assertEquals("b", apps.getNextElement().appName);
        // a and b have been handed out when c is removed, so the next call must wrap round to a
        // instead of running past the shortened end.
        apps.delApp("c");
        assertEquals("a", apps.getNextElement().appName);
        assertEquals("b", apps.getNextElement().appName);
    }

    @Test
    public void okSetztDieZaehlerZurueckOhneEinenNeustartZuVerlassen() {
        apps.addApp(null, "a", "pa");
        AngemeldeteApps.ListenElement a = apps.getObjectFormName("a");
        apps.setStatusFromApp("a", Allgemeine_Konstanten.Status_APP_Restart_start_Teil_2);
        a.countNoAnswer = 3;
        a.countDeadObjectException = 4;
        apps.addCountVersuchterNeustarts("a");

        // While the status is Status_APP_Restart_start_Teil_2, OK must zero countNoAnswer,
        // countDeadObjectException and the restart attempts but keep the restart status. OK only
        // becomes the status after waiting_of_Response has been set.
        apps.setStatusFromApp("a", Allgemeine_Konstanten.Status_APP_OK);
        assertEquals(Allgemeine_Konstanten.Status_APP_Restart_start_Teil_2, apps.getStatusFromApp("a"));
        assertEquals(0, a.countNoAnswer + a.countDeadObjectException + apps.getCountVersuchterNeustarts("a"));

        apps.setStatusFromApp("a", Allgemeine_Konstanten.Status_APP_waiting_of_Response);
        apps.setStatusFromApp("a", Allgemeine_Konstanten.Status_APP_OK);
        assertEquals(Allgemeine_Konstanten.Status_APP_OK, apps.getStatusFromApp("a"));
    }
}
