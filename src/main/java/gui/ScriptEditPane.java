package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;

/**
 * A text pane that draws a centred watermark behind the text and can switch word wrap on and off.
 */
public class ScriptEditPane extends JTextPane {

	public ScriptEditPane() {
		super();

		initialiseWatermark();
		// Non-opaque, so the background is not filled over the watermark drawn first in
		// paintComponent.
		setOpaque(false);
	}

	public void setScrollPane(JScrollPane scrollPane) {
		_scrollPane = scrollPane;
	}


	@Override
	public void paintComponent(Graphics g) {
		int x;
		int y;
		
		if(_scrollPane != null) {
			JViewport viewport = _scrollPane.getViewport();
			Point startPoint = viewport.getViewPosition();

			Dimension d = viewport.getExtentSize();
			// Position the logo centrally in the viewable area of the text area
			x = startPoint.x + (d.width - _watermark.getWidth(null))/2;
			y = startPoint.y + (d.height - _watermark.getHeight(null))/2;
		}
		else {
			x = (getParent().getWidth() - _watermark.getWidth(null))/2;
			y = (getParent().getHeight() - _watermark.getHeight(null))/2;
		}

		// The watermark is drawn before the text so the text paints over it. Passing this as the
		// observer repaints once the image has loaded.
		g.drawImage(_watermark, x, y, this);
		super.paintComponent(g);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		
		// If we want word wrap, then we use the parent behaviour where the 
		// box is always the width of the container.  If we want to allow the lines
		// to be wider and get a horizontal scroll bar, we go the long way and return
		// a false.  This might be shoe-horning the JTxtPane in to doing something
		// that wasn't anticipated (!)
		if(_wordWrap) {
			return super.getScrollableTracksViewportWidth();
		}
		else {
			Component parent = getParent();
			ComponentUI ui = getUI();

			// Without wrap, the pane matches the viewport width only while the content fits. For
			// example, preferred 1200 and parent 900 return false, and a horizontal scroll bar
			// appears.
			return parent != null ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
		}
	}


	public void setWordWrap(boolean enable) {
		_wordWrap = enable;
		// Revalidate so layout picks up the changed tracking answer.
		revalidate();
		repaint();
	}


	private void initialiseWatermark() {
		Toolkit kit = Toolkit.getDefaultToolkit();
		URL url = getClass().getClassLoader().getResource("watermark-logo2.png");
		_watermark = kit.createImage(url);
	}


	private JScrollPane _scrollPane = null;

	private Image _watermark;

	/**
	 * Wrap is off until setWordWrap is called.
	 */
	private boolean _wordWrap;

}
