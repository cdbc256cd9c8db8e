/*
 * Configures logging once per process, before any activity or service runs. It publishes the log
 * directory and file name as system properties, then fetches the logback root logger and the
 * shared slf4j Logger that the other classes use, and sets the root level to INFO.
 */
package com.sytavik.sytavik_watchdog;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

public class MainApplication extends Application {

    private static ch.qos.logback.classic.Logger rootLogger;
    public static  org.slf4j.Logger Logger;


    //App, wird vor Activity und Service aufgerufen - einmaliges Initialisieren des Loggers
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        // Both properties must be set before the first getLogger call, because logback reads its
        // configuration at that point and can substitute system properties into it.
        System.setProperty(getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) + "_log");

        rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        Logger = org.slf4j.LoggerFactory.getLogger("");

        setLoggerLevel("INFO");
    }


    //----------------------------------------------------------------------------------------------
    static void setLoggerLevel(String logMode) {
        // Does nothing until onCreate has set rootLogger; Level.toLevel maps an unknown name to
        // DEBUG.
        if (rootLogger != null) {
            Level level = Level.toLevel(logMode);
            rootLogger.setLevel( level);
        }
    }


    //----------------------------------------------------------------------------------------------
    private String getPfadLogger() {
        // Below API 29, logs go to the public _sytaVik/Logger/ folder; from API 29 they go to the
        // app's own external files directory. Both paths end with a separator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
             File extDocDir = Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/");
            return extDocDir + File.separator;
        }
        else
        {
            return this.getExternalFilesDir("") + File.separator;
        }

    }

}
