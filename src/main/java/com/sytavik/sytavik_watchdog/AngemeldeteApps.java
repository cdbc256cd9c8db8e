/*
 * Keeps the registered apps in a list, one entry per name, each holding a Messenger, a package
 * name, a status and counters. Every lookup by name goes through getListenElement, a linear scan
 * that lowercases the query and compares it with the name stored lowercase, so names match
 * regardless of case. Queries for a name not in the list fall back to defaults rather than
 * failing. getNextElement walks the entries round-robin through a cursor that wraps, and status
 * changes go through ListenElement.setStatus, which resets the counters on OK.
 */
package com.sytavik.sytavik_watchdog;

import android.os.Messenger;

import java.util.ArrayList;

public class AngemeldeteApps {
    private static final String TAG_Class = "AngemeldeteApps : ";

    /**
     * Delegates to ListenElement.setMessenger, so the stored messenger changes only under that
     * method's conditions, whereas addApp replaces it unconditionally.
     */
    public void setMessenger(String name, Messenger messenger) {
        getListenElement(name).setMessenger(messenger);
    }

    void setStatusFromApp(String name, int status) {
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            listenElement.setStatus(status);
    }

    int getCountVersuchterNeustarts(String name) {
        int res = Allgemeine_Konstanten.MAX_COUNT_DeadObjectException;
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            res = listenElement.countVersuchterNeustarts;
        return res;
    }

    void addCountVersuchterNeustarts(String name) {
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            listenElement.countVersuchterNeustarts++;
    }

    /**
     * An unknown name reads as Status_APP_NOK, not as init.
     */
    int getStatusFromApp(String name) {
        int res = Allgemeine_Konstanten.Status_APP_NOK;
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            res = listenElement.status;
        return res;
    }

    /**
     * Re-adding a known name only swaps in the new messenger, directly and without setMessenger's
     * checks; package name, status and counters stay, and no second entry is made.
     */
    void addApp(Messenger messenger, String name, String packgeName) {
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            listenElement.messenger = messenger;   // das Objekt ist schon vorhanden nicht zufügen
        else {
            ListenElement listenElement_new = new ListenElement(messenger, name, packgeName);
            listeApps.add(listenElement_new);
        }
    }

    ListenElement getObjectFormName(String name) {
        return getListenElement(name);
    }

    private int nextIndex = 0;

    /**
     * With three entries, successive calls return indices 0, 1 and 2; nextIndex is then 3, is
     * reset to 0, and the first entry comes again. The bound is checked on each call, so a list
     * shrunk by delApp since the last call does not push the index past its end, and an empty list
     * gives null.
     */
    ListenElement getNextElement() {
        ListenElement result = null;
        if (!listeApps.isEmpty()) {
            if (nextIndex >= listeApps.size())
                nextIndex = 0;
            result = listeApps.get(nextIndex++);
        }
        return result;
    }

    String getpackgeName(String name) {
        String res = null;
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            res = listenElement.packgeName;

        return res;
    }

    void delApp(String name) {
        ListenElement listenElement = getListenElement(name);
        if (listenElement != null)
            listeApps.remove(listenElement);
    }

    private final ArrayList<ListenElement> listeApps = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it change the registry and the order
     * getNextElement follows.
     */
    ArrayList<ListenElement> getListeApps() {
        return listeApps;
    }

    private ListenElement getListenElement(String name) {
        ListenElement listenElement = null;

        for (ListenElement listenElement1 : listeApps) {
            if (listenElement1.appName.equals(name.toLowerCase()) ) {
                listenElement = listenElement1;
                break;
            }
        }
        return listenElement;
    }

    int getAnzahlAnmeldungen() {
        return listeApps.size();
    }

    boolean isEinAppAngemeldet() {
        return getAnzahlAnmeldungen() > 0;
    }

    static class ListenElement {
        Messenger messenger;
        final String appName;
        final String packgeName;

        private int status;
        int countNoAnswer = 0;
        int countVersuchterNeustarts = 0;
        int countDeadObjectException = 0;

        /**
         * Starts at Status_APP_init (-1) with all counters at zero; the name is lowercased here so
         * lookups can match it.
         */
        ListenElement(Messenger messenger, String appname, String packgeName) {
            this.status = Allgemeine_Konstanten.Status_APP_init;
            this.messenger = messenger;
            this.appName = appname.toLowerCase();
            this.packgeName = packgeName;
        }

        /**
         * The messenger is replaced only when one is already set, its binder differs, and the app
         * is "sytavik shelly". In every other case the current messenger stays.
         */
        public void setMessenger(Messenger messenger) {
            if (this.messenger != null && this.messenger.getBinder() != messenger.getBinder()) {
                if (appName.equals("sytavik shelly")) {
                        MainApplication.Logger.warn(TAG_Class + "unterschiedliche Messenger von:{}", appName);
                        this.messenger = messenger;
                }
            }
        }

        /**
         * From NOK (3), setStatus(2) clears the three counters, logs a warning and keeps 3. From
         * waiting (1), the same call clears the counters and sets 2 with no log. The counters are
         * reset before the early return, so they reset even when the status is kept.
         */
        public void setStatus(int status) {
            if (status == Allgemeine_Konstanten.Status_APP_OK) {
                countNoAnswer = 0;
                countVersuchterNeustarts = 0;
                countDeadObjectException = 0;
                if (this.status > Allgemeine_Konstanten.Status_APP_OK) {
                    MainApplication.Logger.warn(TAG_Class + "Status von APP: {} hat sich geändert von: {}  nach:{}  wird nicht berücksichtigt", appName, this.status, status);
                    return;
                }
            }

            // Only real changes into states above OK or below waiting are logged, while changes to
            // waiting or OK are silent.
            if (this.status != status && (status > Allgemeine_Konstanten.Status_APP_OK || status < Allgemeine_Konstanten.Status_APP_waiting_of_Response))
                MainApplication.Logger.info(TAG_Class + "Status von APP: {} hat sich geändert von: {}  nach:{}", appName, this.status, status);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

}
