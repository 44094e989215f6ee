package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * The line-number column beside a text component, to be used as the row header of its scroll pane.
 * It shows each line's number level with its line and follows edits, scrolling and a replaced document.
 */
public class TextLineNumber extends JComponent implements DocumentListener, PropertyChangeListener {

	public TextLineNumber(JTextComponent component) {
		_component = component;

		setFont(component.getFont());
		setForeground(Color.GRAY);

		component.getDocument().addDocumentListener(this);
		component.addPropertyChangeListener(this);
		component.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				update();
			}
		});
	}


	/**
	 * Set whether the column takes the font of the text component when that changes
	 * @param updateFont
	 */
	public void setUpdateFont(boolean updateFont) {
		_updateFont = updateFont;
	}


	@Override
	public Dimension getPreferredSize() {
		int lineCount = _component.getDocument().getDefaultRootElement().getElementCount();
		int digits = Math.max(String.valueOf(lineCount).length(), MINIMUM_DIGITS);
		int width = getFontMetrics(getFont()).charWidth('0') * digits + 2 * MARGIN;

		return new Dimension(width, _component.getHeight());
	}


	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		Rectangle clip = g.getClipBounds();
		FontMetrics metrics = getFontMetrics(getFont());
		int descent = _component.getFontMetrics(_component.getFont()).getDescent();
		Element root = _component.getDocument().getDefaultRootElement();

		// Only the lines in the area to be painted
		int firstLine = root.getElementIndex(_component.viewToModel2D(new Point(0, clip.y)));
		int lastLine = root.getElementIndex(_component.viewToModel2D(new Point(0, clip.y + clip.height)));

		g.setFont(getFont());
		g.setColor(getForeground());

		for(int ix = firstLine; ix <= lastLine; ix++) {
			try {
				Rectangle2D line = _component.modelToView2D(root.getElement(ix).getStartOffset());
				if(line != null) {
					String lineNumber = String.valueOf(ix + 1);
					int x = getWidth() - MARGIN - metrics.stringWidth(lineNumber);
					int y = (int)(line.getY() + line.getHeight()) - descent;
					g.drawString(lineNumber, x, y);
				}
			}
			catch(BadLocationException e) {
				// The line is gone since the lines were counted
			}
		}
	}


	@Override
	public void insertUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		update();
	}


	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if(e.getPropertyName().equals("document")) {
			// The text component has a new document (for example when a script is opened)
			((Document)e.getOldValue()).removeDocumentListener(this);
			((Document)e.getNewValue()).addDocumentListener(this);
			update();
		}
		else if(e.getPropertyName().equals("font") && _updateFont) {
			setFont(_component.getFont());
			update();
		}
	}


	/**
	 * Lay out and paint again once the text component has taken the change
	 */
	private void update() {
		SwingUtilities.invokeLater(() -> {
			revalidate();
			repaint();
		});
	}


	private static final int MARGIN = 5;
	private static final int MINIMUM_DIGITS = 3;

	private final JTextComponent _component;

	private boolean _updateFont = false;

}
