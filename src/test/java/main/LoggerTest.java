/*
 * Tests the Logger writing to a text area: timestamps on chosen lines, clearing, and copying lines
 * to a log file. Logger is set up and toggled through static calls, so each test points it at a
 * fresh area first, and teardown turns both options off so they do not carry into later tests.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoggerTest {

    private final JTextArea _output = new JTextArea();

    @BeforeEach
    void setUp() {
        Logger.initialise(_output);
    }

    @AfterEach
    void tearDown() {
        Logger.setShowTimeStamp(false);
        Logger.setLogToFile(false);
    }

    private String output() throws Exception {
        // invokeAndWait with an empty task returns only after tasks queued earlier on the event
        // thread have run, so any appends queued there are in the area before it is read.
        SwingUtilities.invokeAndWait(() -> {});
        return _output.getText();
    }

    @Test
    void showTimestampStampsTheLinesThatAskForIt() throws Exception {
        Logger.setShowTimeStamp(true);
        Logger.addLine("Reader %s selected", "A");
        // The false argument keeps this line unstamped even while timestamps are on.
        Logger.addLine(false, "Settings:");
        Logger.setShowTimeStamp(false);
        Logger.addLine("Done");

        String[] lines = output().split("\n");
        assertTrue(lines[0].matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] Reader A selected"), lines[0]);
        assertEquals("Settings:", lines[1]);
        assertEquals("Done", lines[2]);
    }

    @Test
    void clearEmptiesTheOutput() throws Exception {
        Logger.addLine("Line");
        Logger.clearOutput();
        assertEquals("", output());
    }

    @Test
    void outputToLogFileWritesTheLinesUntilItIsTurnedOff() throws Exception {
        // New log files are found by comparing the folder listing before and after, so files left
        // by earlier runs are ignored and exactly one new file must appear.
        File logFolder = new File(System.getProperty("user.home"), "ScriptTool/logs");
        File[] before = logFolder.listFiles();

        Logger.setLogToFile(true);
        Logger.addLine("Into the file");
        Logger.addNewLine();
        Logger.setLogToFile(false);
        Logger.addLine("Only on screen");

        File[] logFiles = logFolder.listFiles(file -> before == null || !Arrays.asList(before).contains(file));
        assertEquals(1, logFiles.length);
        assertEquals("Into the file\n\n", Files.readString(logFiles[0].toPath()));
        assertEquals("Into the file\n\nOnly on screen\n", output());
    }
}
