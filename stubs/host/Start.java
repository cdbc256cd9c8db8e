/*
 * Der Start (Teil des Hosts, kein Teil des Apps): führt die Schritte eines Szenarios unter
 * Robolectric mit dem Telefon aus. Schritte kommen als Argumente, durch ';' getrennt, oder als
 * Datei mit einem Schritt je Zeile. Die Schritte stehen in README.md.
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

public class Start {
    public static void main(String[] args) throws Exception {
        String szenario = System.getProperty("szenario", String.join(" ", args));
        if (new File(szenario).isFile()) szenario = Files.readString(new File(szenario).toPath());
        System.setProperty("host.szenario", szenario);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Automatisierung.starten();
        Result result = new JUnitCore().run(Lauf.class);
        result.getFailures().forEach(f -> System.out.println("Fehler: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Lauf {
        @Test
        public void lauf() {
            Telefon telefon = new Telefon();
            for (String schritt : System.getProperty("host.szenario").split("[;\n]")) telefon.schritt(schritt);
        }
    }
}
