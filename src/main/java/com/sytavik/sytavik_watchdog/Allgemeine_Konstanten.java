/*
 * Holds the watchdog's shared constants: integer message codes, timing values, ordered app status
 * codes, retry limits, and action strings and notification identifiers. The class has no state and
 * no logic. Other classes read these values by name. AngemeldeteApps, for instance, depends on the
 * numeric order of the status codes and returns MAX_COUNT_DeadObjectException as a default.
 */
package com.sytavik.sytavik_watchdog;

public class Allgemeine_Konstanten {

    static final String Error = "E";
    static final String Info = "I";

    // Konstanten für Service

    static final int SERVICE___to___SERVICE_Start = 109;
    static final int SERVICE___from_MAIN____SetMessengerActivityMain = 101;


    static final int SERVICE___to___MAIN____SendMessengerActivityMain = 102;
    static final int SERVICE___to___MAIN____SendMessengerActivityMainClear = 103;
    static final int SERVICE___to___SERVICE_Timer_Between_Start_WatchDog_and_APP = 113;
    static final int SERVICE___to___SERVICE_Timer_Between_Start_Ende_Teil_1_and_Teil2 = 114;
    static final int SERVICE___to___SERVICE_Timer_Between_eventuel_erneuter_Start = 115;

    static final int SERVICE___to___SERVICE_TimeLOOP_Check_Live = 100;
    static final int SERVICE___to___SERVICE_TimeResponse = 104;
    static final int SERVICE___to___SERVICE_TimeNewResponse = 116;
    static final int SERVICE___to___SERVICE_TimeNewStartSytaVik = 117;
    static final int SERVICE___to___SERVICE_TimeBetweenFinshAndNewStart = 105;
    static final int SERVICE___to___SERVICE_Timer_Start_Screen = 107;
    static final int SERVICE___to___SERVICE_Timer_next_Request = 110;
    static final int SERVICE___to___SERVICE_Timer_Notification = 111;
    static final int SERVICE___to___SERVICE_Timer_Between_Start_End = 112;
    static final int SERVICE___to___MAIN____Beenden = 108;

    static final int ZeitAbfragenAllerApps = 10000;
    static final int ZeitWartenAufAntwortVomClint = 5000;
    static final int ZeitZwischenFinshTeil1_Teil2 = 1000;
    static final int ZeitZwischenEnd_Teil1_Teil_2 = 4000;
    static final int ZeitZwischenBeendenUndNeuStart = 4000;
    static final int ZeitZwischenFehlerReponse = 7000;
    static final int ZeitfEventuellerNeustart = 60000;
    static final int ZeitStartSytavik = 10000;

    /**
     * The order of these values matters. ListenElement.setStatus ignores a switch to Status_APP_OK
     * (2) while the current value is above 2, so NOK and all four restart states (3 to 7) hold
     * against OK. It also logs changes into values below 1 or above 2.
     */
    static final int Status_APP_init = -1;
    static final int Status_APP_Start = 0;
    static final int Status_APP_waiting_of_Response = 1;
    static final int Status_APP_OK = 2;
    static final int Status_APP_NOK = 3;
    static final int Status_APP_Restart_finsh_Teil_1 = 4;
    static final int Status_APP_Restart_finsh_Teil_2 = 5;
    static final int Status_APP_Restart_start_Teil_1 = 6;
    static final int Status_APP_Restart_start_Teil_2 = 7;

    /**
     * MAX_COUNT_DeadObjectException doubles as the restart count AngemeldeteApps reports for a
     * name it does not know. With both limits at 10, such a name reads as already at
     * MAX_COUNT_Neustarts.
     */
    static final int MAX_COUNT_keine_Antwort = 3;
    static final int MAX_COUNT_DeadObjectException = 10;
    static final int MAX_COUNT_Neustarts = 10;

    public interface ACTION {
        public static String MAIN_ACTION = "com.sytavik.sytavik_service_watchdog.action.main";
        public static String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_service_watchdog.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_service_watchdog.action.stopforeground";
        public static String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_service_watchdog.action.copyLoggerFiles";
        public static String ACTION_APP_BEENDEN = "com.sytavik.sytavik_service_watchdog.action.appBeenden";
    }

    public interface NOTIFICATION {
        public static String NOTIFICATION_Channel_ID = "sytaVik_WatchDog";
        public static int FOREGROUND_SERVICE_ID = 2223;
    }


}
