/*
 * Tests ScriptHandler with a real script editor pane, a window whose title it updates and a card
 * handler, while the Logger writes into a local text area. It covers inserting example commands,
 * validation messages with their line numbers, and the save, new and open cycle with the file name
 * and change marker shown in the title.
 */
package script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import gui.ScriptEditPane;
import main.Logger;
import pcsc.SmartCardHandler;

class ScriptHandlerTest {

    private final JTextArea _output = new JTextArea();
    private final JFrame _frame = new JFrame("Acme Script Tool v1.0.1");
    private final ScriptEditPane _scriptPane = new ScriptEditPane();
    private ScriptHandler _scriptHandler;

    @BeforeEach
    void setUp() {
        Logger.initialise(_output);
        _scriptHandler = new ScriptHandler(_frame, _scriptPane, new SmartCardHandler());
    }

    private String output() throws Exception {
        SwingUtilities.invokeAndWait(() -> {});
        return _output.getText();
    }

    @Test
    void everyInsertedExampleValidates() throws Exception {
        // Inserting the example for every control command into one script and validating it shows
        // each example is valid; on failure the logged output is shown.
        for (ScriptLine.ControlCommand command : ScriptLine.ControlCommand.values()) {
            _scriptHandler.insertCommand(command);
        }
        assertTrue(_scriptHandler.validateScript(), output());
    }

    @Test
    void insertPutsTheExampleAtTheStartOfTheCaretLine() {
        _scriptPane.setText("80 84 00 00 08 # 90 00\n.DISCONNECT");
        // The first line plus its newline is 23 characters, so position 26 is inside .DISCONNECT,
        // yet the example goes in before the start of that line.
        _scriptPane.setCaretPosition(26);
        _scriptHandler.insertCommand(ScriptLine.ControlCommand.RESET);
        assertEquals("80 84 00 00 08 # 90 00\n// Reset Card using current active protocol\n.RESET\n.DISCONNECT",
                _scriptPane.getText());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "80 84 0 # 90 00 | Line 3: Invalid syntax in APDU command",
        ".CONNECT | Line 3: Unrecognized command found",
        ".RESET: 1 | Line 3: Invalid command found",
        ".ITERATIONS: 0 | Line 3: Invalid ITERATIONS command (1-999999)",
        ".COMMANDDELAY: 1000000 | Line 3: Invalid SCRIPTRUNDELAY command (0-999999)",
        ".ESCAPE@3500:FF 00 # | Line 3: Invalid syntax in ESCAPE command" })
    void validateReportsTheLineAndWhatIsWrong(String line, String message) throws Exception {
        _scriptPane.setText("// comment\n.RESET\n" + line + "\n80 84 00 00 08 # 90 00");
        assertFalse(_scriptHandler.validateScript());
        assertTrue(output().contains("Error: " + message + "\n"), output());
    }

    @Test
    void validateSaysAnEmptyScriptIsEmpty() throws Exception {
        // With nothing in the pane, validation fails and records SCRIPT_EMPTY as the last error.
        assertFalse(_scriptHandler.validateScript());
        assertEquals(main.Error.ERRORCODE.SCRIPT_EMPTY, _scriptHandler.getLastError());
        assertTrue(output().contains("Script is empty, nothing to validate..."));
    }

    @Test
    void saveNewAndOpenKeepTheScriptAndTheTitle(@TempDir Path folder) throws Exception {
        String scriptPath = folder.resolve("test.scr").toString();

        _scriptPane.setText(".RESET\n");
        // Setting the text counts as a change and adds " *" to the title even before the script
        // has a file.
        assertTrue(_scriptHandler.scriptHasChanges());
        assertEquals("Acme Script Tool v1.0.1 *", _frame.getTitle());

        // With the path set, saveScript writes to it; afterwards the file name in brackets
        // replaces the change marker.
        _scriptHandler.setCurrentScriptFilePath(scriptPath);
        assertTrue(_scriptHandler.saveScript());
        assertEquals(".RESET\n", Files.readString(Path.of(scriptPath)));
        assertEquals("Acme Script Tool v1.0.1 [test.scr]", _frame.getTitle());

        _scriptHandler.newScript();
        assertTrue(_scriptHandler.scriptIsNew());
        assertEquals("", _scriptPane.getText());
        assertEquals("Acme Script Tool v1.0.1", _frame.getTitle());

        // After reading, the pane matches the file and the script counts as unchanged, so loading
        // the text is not taken as an edit.
        assertTrue(_scriptHandler.readScript(scriptPath));
        assertEquals(".RESET\n", _scriptPane.getText());
        assertFalse(_scriptHandler.scriptHasChanges());

        // Edits of the opened script are followed too
        _scriptPane.getDocument().insertString(0, "// x\n", null);
        assertTrue(_scriptHandler.scriptHasChanges());
        assertEquals("Acme Script Tool v1.0.1 [test.scr] *", _frame.getTitle());
    }

    @Test
    void openOfAMissingFileFailsAndSaysWhy(@TempDir Path folder) throws Exception {
        // A missing file makes readScript return false, record EXCEPTION_OCCURRED and log the
        // exception's class.
        assertFalse(_scriptHandler.readScript(new File(folder.toFile(), "missing.scr").getPath()));
        assertEquals(main.Error.ERRORCODE.EXCEPTION_OCCURRED, _scriptHandler.getLastError());
        assertTrue(output().contains("Exception occurred: java.io.FileNotFoundException"), output());
    }
}
