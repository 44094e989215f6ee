/*
 * Checks that closing the save prompt with the window's own close event, rather than choosing an
 * answer, leaves a changed script as it was. The test builds the frame, script pane, script
 * handler and file-menu handler, puts text in the pane, and clicks the first File menu item. It
 * then waits for a showing dialog, sends it a closing event and checks the dialog's title, the
 * pane's text, the handler's changed flag and the output.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import main.Logger;
import pcsc.SmartCardHandler;
import script.ScriptHandler;

/** File > New with unsaved changes */
class FileMenuTest {

    @Test
    void closingTheSavePromptKeepsTheChangedScript() throws Exception {
        JTextArea output = new JTextArea();
        // Makes logged lines go to `output`, which the last assertion reads.
        Logger.initialise(output);
        JFrame frame = new JFrame("Acme Script Tool v1.0.1");
        ScriptEditPane scriptPane = new ScriptEditPane();
        ScriptHandler scriptHandler = new ScriptHandler(frame, scriptPane, new SmartCardHandler());
        FileMenuHandler fileMenuHandler = new FileMenuHandler(frame, scriptHandler);
        scriptPane.setText(".RESET\n");

        // The click is queued on the event thread so this thread stays free to find and close the
        // prompt while the click's handling waits on it.
        SwingUtilities.invokeLater(() -> fileMenuHandler.getFileMenu().getItem(0).doClick());
        JDialog prompt = null;
        // Polls every 10 ms for up to 10 seconds and fails with "no prompt" if no showing JDialog
        // appears.
        for (long end = System.currentTimeMillis() + 10000; prompt == null; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "no prompt");
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    prompt = (JDialog)window;
                }
            }
        }
        JDialog shown = prompt;
        // WINDOW_CLOSING is what the close button sends, so the prompt is dismissed without any of
        // its choices.
        SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
        // An empty task on the event thread returns only after everything the close queued before
        // it has run.
        SwingUtilities.invokeAndWait(() -> {});

        assertEquals("Save Script", shown.getTitle());
        assertEquals(".RESET\n", scriptPane.getText());
        assertTrue(scriptHandler.scriptHasChanges());
        // Closing the prompt must not count as going ahead with New.
        assertFalse(output.getText().contains("New script initiated."), output.getText());
        frame.dispose();
    }
}
