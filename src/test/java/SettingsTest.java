import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

import Main.MORANGE;
import unnamed.BaseView;
import unnamed.Screen;

/** A setting and the language chosen in the settings survive a restart; the language switch changes the texts. */
public class SettingsTest {

    @Test
    public void aSettingAndTheLanguageSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("morange-home").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.rmsInFiles = true;
        Phone.startAs("alice", "alice123");
        boolean vibration = MORANGE.vibrationOn;
        Screen.openUrl("$:VIBRATION");
        assertEquals(!vibration, MORANGE.vibrationOn);

        Screen.openUrl("$:LANG");
        Phone.choose("Español");
        Phone.command(null);
        assertEquals("Salir", BaseView.instance.current.backLabel());

        Process again = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Phone",
                Phone.jad.getPath()).redirectErrorStream(true).start();
        String line, last = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(again.getInputStream()));
        while ((line = out.readLine()) != null) {
            if (line.startsWith("vibration=")) last = line;
        }
        assertEquals("vibration=" + !vibration + " lang=es user=alice", last);
        assertFalse(again.waitFor() != 0);
    }
}
