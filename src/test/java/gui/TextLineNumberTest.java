/*
 * Paints the line numbers of a three-line script pane into an image and checks that each line's
 * row band holds drawn pixels and that nothing is drawn below the last line.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.text.Element;

import org.junit.jupiter.api.Test;

class TextLineNumberTest {

    /** Whether anything is drawn between the rows from and to */
    private static boolean drawn(BufferedImage image, int from, int to) {
        for (int y = from; y < to; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A TYPE_INT_ARGB image starts fully transparent, so any pixel other than 0 was
                // drawn.
                if (image.getRGB(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void eachLineNumberIsDrawnLevelWithItsLine() throws Exception {
        ScriptEditPane scriptPane = new ScriptEditPane();
        TextLineNumber lineNumbers = new TextLineNumber(scriptPane);
        // The empty middle line checks that a line without text still gets its number.
        scriptPane.setText("a\n\nc");
        // The pane needs a size before modelToView2D can place its lines.
        scriptPane.setSize(300, 200);
        lineNumbers.setSize(lineNumbers.getPreferredSize());

        BufferedImage image = new BufferedImage(lineNumbers.getWidth(), 200, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        // paintComponent reads the clip bounds to choose which lines to draw, so a clip covering
        // the whole image is set.
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        lineNumbers.paint(g);

        Element root = scriptPane.getDocument().getDefaultRootElement();
        assertEquals(3, root.getElementCount());
        for (int ix = 0; ix < 3; ix++) {
            Rectangle2D line = scriptPane.modelToView2D(root.getElement(ix).getStartOffset());
            assertEquals(true, drawn(image, (int)line.getY(), (int)(line.getY() + line.getHeight())), "line " + (ix + 1));
        }
        Rectangle2D lastLine = scriptPane.modelToView2D(root.getElement(2).getStartOffset());
        assertEquals(false, drawn(image, (int)(lastLine.getY() + lastLine.getHeight()), 200));
    }
}
