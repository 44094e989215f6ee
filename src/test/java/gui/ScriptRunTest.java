/*
 * Drives the reader, connection and script menus and ScriptHandler against the readers "Stub
 * Reader with Card 0" and "Stub Reader Empty 1", and checks the lines they log. Each test gets its
 * own output pane and handlers, and setUp points Logger at that pane. Most tests select the card
 * reader, put a script in the pane, run it, and then match the output with contains, occurrence
 * counts or DOTALL patterns. Settings are shared by every test, so tearDown puts back the two that
 * some tests change.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import main.Logger;
import main.Settings;
import pcsc.SmartCardHandler;
import script.ScriptHandler;
import script.ScriptLine;

/** Readers, Connection and Script > Run against the stand-in reader and card (stubs/) */
class ScriptRunTest {

    /**
     * Reader names exactly as the reader menu lists them, in that order.
     */
    private static final String CARD_READER = "Stub Reader with Card 0";
    private static final String EMPTY_READER = "Stub Reader Empty 1";
    /**
     * The text after '#' describes the expected reply, and the failure cases change it so the run
     * fails: "[8] 6A 82" gives an invalid response and "6D" gives an invalid response length.
     */
    private static final String APDU = "80 84 00 00 08 # [8] 90 00";

    /**
     * JUnit creates a new instance for each test, so these fields are never shared between tests.
     */
    private final JTextArea _output = new JTextArea();
    private final SmartCardHandler _smartCardHandler = new SmartCardHandler();
    private final ScriptEditPane _scriptPane = new ScriptEditPane();
    private ScriptHandler _scriptHandler;
    private ReaderMenuHandler _readerMenuHandler;

    @BeforeEach
    void setUp() {
        Logger.initialise(_output);
        _scriptHandler = new ScriptHandler(null, _scriptPane, _smartCardHandler);
        _readerMenuHandler = new ReaderMenuHandler(_smartCardHandler);
    }

    @AfterEach
    void tearDown() {
        // Restores the protocol that the connection-menu test changes and the per-iteration
        // connect that another test sets.
        Settings.setConnectionProtocol(SmartCardHandler.Protocol.T0ORT1);
        Settings.setScriptConnectEachIteration(false);
    }

    private String output() throws Exception {
        // Logger appends to the pane through invokeLater, so an empty task run and waited for on
        // the event thread ensures all lines queued so far are in the pane.
        SwingUtilities.invokeAndWait(() -> {});
        return _output.getText();
    }

    /**
     * getItem gives null for a separator, hence the null check. A missing item throws
     * AssertionError so the test fails and names the item.
     */
    private static JMenuItem item(JMenu menu, String text) {
        for (int ix = 0; ix < menu.getItemCount(); ix++) {
            if (menu.getItem(ix) != null && menu.getItem(ix).getText().equals(text)) {
                return menu.getItem(ix);
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    /**
     * With true the run has ended when runScript returns, so its completion lines can be read at
     * once; runScript(false) returns while the run goes on.
     */
    private String run(String script) throws Exception {
        item(_readerMenuHandler.getReaderMenu(), CARD_READER).doClick();
        _scriptPane.setText(script);
        assertTrue(_scriptHandler.runScript(true));
        return output();
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty parts, so a match at the very end counts: "a-b-" split on
        // "-" gives ["a", "b", ""], a count of 2. Pattern.quote makes characters such as "("
        // literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails with "timed out" after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void readersAreListedRefreshedAndSelected() throws Exception {
        JMenu readerMenu = _readerMenuHandler.getReaderMenu();
        List<String> items = new ArrayList<>();
        for (int ix = 0; ix < readerMenu.getItemCount(); ix++) {
            if (readerMenu.getItem(ix) != null) {
                items.add(readerMenu.getItem(ix).getText());
            }
        }
        // Separators give null items and are skipped, so only the two readers and Refresh remain.
        assertEquals(List.of(CARD_READER, EMPTY_READER, "Refresh"), items);

        item(readerMenu, "Refresh").doClick();
        item(readerMenu, EMPTY_READER).doClick();

        // The reader list is logged twice, once when the menu handler was built and once more for
        // Refresh.
        assertEquals(2, count(output(), "Found 2 readers:\n - " + CARD_READER + "\n - " + EMPTY_READER + "\n"));
        assertTrue(output().endsWith("Reader " + EMPTY_READER + " selected\n"), output());
        assertEquals(EMPTY_READER, _smartCardHandler.getSelectedReader());
    }

    @Test
    void aReaderSelectedBeforeTheReadersAreListedIsNotFound() {
        SmartCardHandler smartCardHandler = new SmartCardHandler();
        // A new handler has not listed any readers, so even a real name is not found and the error
        // code says so.
        assertFalse(smartCardHandler.setSelectedReader(CARD_READER));
        assertEquals(main.Error.ERRORCODE.SMARTCARD_READER_NOT_FOUND, smartCardHandler.getLastError());
    }

    @Test
    void runWithNoReaderSelectedAsksForOne() throws Exception {
        _scriptPane.setText(APDU);
        // With no reader selected the run is refused and returns false.
        assertFalse(_scriptHandler.runScript(true));
        assertTrue(output().contains("Please select a reader first..."));
    }

    @Test
    void theInsertedApduAndEscapeExamplesRunWithSuccess() throws Exception {
        _scriptHandler.insertCommand(ScriptLine.ControlCommand.ESCAPE);
        _scriptHandler.insertCommand(ScriptLine.ControlCommand.APDU);
        String output = run(_scriptPane.getText());

        assertTrue(output.contains("Connect Card (default card protocol)\n-> Success ("), output);
        assertTrue(output.contains("Card Protocol: T=1; Card ATR: 3B 8A 80 01"), output);
        assertTrue(output.contains("Command 1, line 2: Send APDU\n80 84 00 00 08\nResponse:\n"), output);
        assertTrue(output.contains("Command 2, line 5: Send Escape Command [Control Code 3500]\nFF 00 01 00 00\n"
                + "Response:\n53 74 75 62 20 50 43 53 43 20 31 2E 30 90 00\n"), output);
        assertTrue(output.contains("Disconnect Card\n-> Success ("), output);
        // Four successes: the connect, the two commands and the disconnect.
        assertEquals(4, count(output, "-> Success ("));
        assertTrue(output.contains("-: Script Run Completed :-\nNumber of script runs: 1\n"), output);
        assertTrue(output.contains("Total time elapsed: "), output);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "80 84 00 00 08 # [8] 6A 82 | Error: Invalid response from the smart card",
        "80 CA 00 00 02 # 6D | Error: Invalid response length from the smart card" })
    void aResponseThatIsNotExpectedFailsAndEndsTheRun(String line, String error) throws Exception {
        // The failing line comes first, so the absence of "Command 2" shows the run stopped at the
        // first failure.
        String output = run(line + "\n" + APDU);

        assertTrue(output.contains("-> Failed ("), output);
        assertTrue(output.contains(error), output);
        assertFalse(output.contains("Command 2"), output);
    }

    @Test
    void iterationsRunWithTheDelaysBetweenCommandsAndRuns() throws Exception {
        long start = System.currentTimeMillis();
        String output = run(".ITERATIONS: 3\n.COMMANDDELAY: 10\n.SCRIPTRUNDELAY: 20\n" + APDU);

        // Lower bound 3 × 10 + 2 × 20 = 70 ms: a 10 ms command delay in each of the 3 runs and a
        // 20 ms delay between consecutive runs.
        assertTrue(System.currentTimeMillis() - start >= 3 * 10 + 2 * 20);
        assertTrue(output.contains("- Iterations: 3\n- Delay between commands: 10 ms\n- Delay between script runs: 20 ms\n"), output);
        assertTrue(output.contains("Script run 3 - Start"), output);
        assertTrue(output.contains("Number of script runs: 3\n"), output);
    }

    @Test
    void connectResetAndDisconnectRunAsWrittenInTheScript() throws Exception {
        String output = run(".CONNECTT0\n" + APDU + "\n.RESET\n.CONNECTDEFAULT\n.CONNECTDIRECT\n"
                + ".ESCAPE@3500:FF 00 01 00 00 # [13] 90 00\n.CONNECTT1\n.DISCONNECT");

        // DOTALL lets ".*" span lines, so the pattern also fixes the order of the commands and the
        // protocol each connect reports.
        assertTrue(Pattern.compile("Command 1, line 1: Connect Card \\(T=0\\)\n.*Card Protocol: T=0;.*"
                + "Command 3, line 3: Reset Card\n-> Success.*"
                + "Command 4, line 4: Connect Card \\(default card protocol\\)\n.*Card Protocol: T=1;.*"
                + "Command 5, line 5: Connect Card \\(direct mode\\)\n.*Card Protocol: direct;.*"
                + "Command 7, line 7: Connect Card \\(T=1\\)\n.*Card Protocol: T=1;.*"
                + "Command 8, line 8: Disconnect Card\n-> Success", Pattern.DOTALL).matcher(output).find(), output);
        // Each of the eight script lines logs exactly one success.
        assertEquals(8, count(output, "-> Success ("));
    }

    @Test
    void theConnectionMenuChoiceIsUsedWhenTheScriptHasNoConnect() throws Exception {
        JMenu connectionMenu = new ConnectionMenuHandler(_smartCardHandler).getConnectionMenu();

        // Menu choices are stored in Settings, which tearDown resets.
        item((JMenu)item(connectionMenu, "Protocol"), "T=0").doClick();
        assertTrue(run(APDU).contains("Connection Protocol: T=0\n"));
        assertTrue(output().contains("Connect Card (T=0)\n-> Success"), output());
        assertTrue(output().contains("Card Protocol: T=0;"), output());

        item((JMenu)item(connectionMenu, "Mode"), "Direct").doClick();
        // In direct mode no protocol applies, so it is shown as n/a.
        assertTrue(run(".ESCAPE@3500:FF 00 01 00 00 # [13] 90 00").contains("Connection Mode: Direct\nConnection Protocol: n/a\n"));
        assertTrue(output().contains("Connect Card (direct mode)\n-> Success"), output());
        assertEquals(SmartCardHandler.Protocol.DIRECT, Settings.getConnectionProtocol());
    }

    @Test
    void connectPerIterationConnectsAndDisconnectsInEveryRun() throws Exception {
        Settings.setScriptConnectEachIteration(true);
        String output = run(".ITERATIONS: 2\n" + APDU);

        for (int iteration = 1; iteration <= 2; iteration++) {
            // Each run must connect after its start line and disconnect before its end line.
            assertTrue(Pattern.compile("Script run " + iteration + " - Start\nConnect Card [^\n]*\n-> Success.*"
                    + "Disconnect Card\n-> Success.*Script run " + iteration + " - End", Pattern.DOTALL).matcher(output).find(), output);
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        EMPTY_READER + " | .WAITFORCARD | Please present card...",
        CARD_READER + " | .RUNINFINITE | Script run 3 - Start" })
    void stopEndsAWaitingOrInfiniteRun(String reader, String command, String seen) throws Exception {
        // The empty reader keeps the run waiting for a card, while .RUNINFINITE keeps starting
        // runs; "seen" proves each case got that far.
        item(_readerMenuHandler.getReaderMenu(), reader).doClick();
        _scriptPane.setText(command + "\n.SCRIPTRUNDELAY: 5\n" + APDU);
        // While a script runs the Run item reads "Stop", and clicking it then stops the run.
        JMenuItem runMenu = item(new ScriptMenuHandler(null, _scriptHandler).getScriptMenu(), "Run");

        runMenu.doClick();
        waitFor(() -> runMenu.getText().equals("Stop") && output().contains(seen));
        runMenu.doClick();
        waitFor(() -> runMenu.getText().equals("Run"));

        assertTrue(output().contains("-: Script Run Stopped :-\n"), output());
        assertFalse(_scriptHandler.isScriptRunning());
    }

    @Test
    void aSecondRunOrAValidateWhileOneRunsLeavesTheRunningOneAsItWas() throws Exception {
        item(_readerMenuHandler.getReaderMenu(), CARD_READER).doClick();
        _scriptPane.setText(".RUNINFINITE\n.SCRIPTRUNDELAY: 5\n.CONNECTT1\n" + APDU);
        // false returns at once while the infinite run goes on.
        assertTrue(_scriptHandler.runScript(false));
        waitFor(() -> output().contains("Script run 2 - Start"));

        _scriptPane.setText(".DISCONNECT");
        // The second run is refused and the pane's new text is only validated; the loop below
        // checks that the running script still uses its own lines.
        assertFalse(_scriptHandler.runScript(false));
        assertTrue(_scriptHandler.validateScript());
        int runs = count(output(), " - End;");
        // Waiting for more than two further runs lets the running script go on well after the pane
        // changed.
        waitFor(() -> count(output(), " - End;") > runs + 2);
        _scriptHandler.stopScript();
        waitFor(() -> output().contains("-: Script Run Stopped :-"));

        // The running script disconnects at the end of each of its runs, and only there
        assertTrue(output().contains("Script already running, please stop it first..."), output());
        assertEquals(count(output(), " - End;"), count(output(), "\nDisconnect Card\n"), output());
    }
}
