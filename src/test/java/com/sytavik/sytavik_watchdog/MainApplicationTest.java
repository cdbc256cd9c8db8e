/*
 * Checks that MainApplication.Logger writes into sytaVik WatchDog_log.txt in the app's external
 * files directory. The file must keep the INFO line and drop the DEBUG line, so the threshold lies
 * between those two levels.
 */
package com.sytavik.sytavik_watchdog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void logDateiErhaeltDasLogAbInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.Logger.info("Info-Zeile für den Test");
        MainApplication.Logger.debug("Debug-Zeile für den Test");

        File log = new File(app.getExternalFilesDir(""), "sytaVik WatchDog_log.txt");
        String inhalt = Files.readString(log.toPath());
        assertTrue(inhalt.contains("INFO  Info-Zeile für den Test"));
        assertFalse(inhalt.contains("Debug-Zeile"));
    }
}
