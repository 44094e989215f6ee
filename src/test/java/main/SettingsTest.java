/*
 * Tests that Settings keeps a bounded recent-file list and keeps its values across separate
 * processes.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import pcsc.SmartCardHandler;

class SettingsTest {

    @Test
    void recentFilesAreNewestFirstWithoutRepeatsAndBounded() {
        for (int ix = 0; ix < 12; ix++) {
            Settings.addRecentFile("file" + ix);
        }
        // Re-adding file5 moves it to the front instead of repeating it; with ten kept, file0 and
        // file1 fall off as the oldest.
        Settings.addRecentFile("file5");

        assertEquals(List.of("file5", "file11", "file10", "file9", "file8", "file7", "file6", "file4", "file3", "file2"),
                Settings.getRecentFiles());
    }

    /** Prints the settings as a restarted program reads them */
    public static void main(String[] args) {
        // Run in a child JVM by the restart test, which compares this printed line with the values
        // it stored.
        System.out.print(Settings.getConnectionProtocol() + " " + Settings.getScriptIterations() + " "
                + Settings.getScriptIterationsInfinite() + " " + Settings.getRecentFiles().get(0));
    }

    @Test
    void settingsAreStillSetAfterARestart() throws Exception {
        Settings.setConnectionProtocol(SmartCardHandler.Protocol.T0);
        Settings.setScriptIterations(7);
        Settings.setIterationsInfinite(true);
        Settings.addRecentFile("last.scr");

        // The child uses the same java binary, class path and preferences root, so it reads the
        // store just written.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), SettingsTest.class.getName()).start();
        String printed = new String(restart.getInputStream().readAllBytes());
        restart.waitFor();

        // Values go back to T0ORT1, 1 and not infinite before the assertion, so a failure does not
        // leave the test's values stored.
        Settings.setConnectionProtocol(SmartCardHandler.Protocol.T0ORT1);
        Settings.setScriptIterations(1);
        Settings.setIterationsInfinite(false);
        assertEquals("T=0 7 true last.scr", printed);
    }
}
