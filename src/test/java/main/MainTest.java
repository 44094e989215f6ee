/*
 * Starts the whole program through main and checks the window it shows: the title, the menu order,
 * the line-number row header on the script editor, and the settings and reader messages logged at
 * start-up.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import gui.TextLineNumber;

class MainTest {

    @Test
    void startShowsTheMenusTheEditorWithLineNumbersAndTheSettings() throws Exception {
        Main.main(new String[0]);
        // Two empty event-thread tasks in turn let work queued during the first pass also finish
        // before the window is inspected.
        SwingUtilities.invokeAndWait(() -> {});
        SwingUtilities.invokeAndWait(() -> {});

        JFrame frame = null;
        // The last visible frame is taken as the main window; the casts below expect a split pane
        // as its first component, with the script editor on top and the output area below.
        for (Frame shown : Frame.getFrames()) {
            if (shown.isVisible()) {
                frame = (JFrame)shown;
            }
        }
        List<String> menus = new ArrayList<>();
        for (int ix = 0; ix < frame.getJMenuBar().getMenuCount(); ix++) {
            menus.add(frame.getJMenuBar().getMenu(ix).getText());
        }
        JSplitPane splitPane = (JSplitPane)frame.getContentPane().getComponent(0);
        JScrollPane scriptScrollPane = (JScrollPane)splitPane.getTopComponent();
        JTextArea output = (JTextArea)((JScrollPane)splitPane.getBottomComponent()).getViewport().getView();

        assertEquals("Acme Script Tool v1.0.1", frame.getTitle());
        assertEquals(List.of("File", "Readers", "Connection", "Script", "Output", "Help"), menus);
        assertTrue(scriptScrollPane.getRowHeader().getView() instanceof TextLineNumber);
        assertTrue(output.getText().contains("Settings:\n- Connection Mode: Shared\n"), output.getText());
        assertTrue(output.getText().contains("Listing Smart Card Readers...\n"), output.getText());
        frame.dispose();
    }
}
