/*
 * Tracks whether a text pane's content differs from a saved snapshot and shows this as a trailing
 * " *" on the frame title. clearDocumentChanged takes the snapshot, and each document event
 * compares the current text with it.
 */
package gui;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ScriptDocumentListener implements DocumentListener {

	public ScriptDocumentListener(JFrame frame, JTextPane owner) {
		_frame = frame;
		_owner = owner;
		// Takes the first snapshot, so owner must not be null; frame may be null, and then the
		// title is left alone.
		clearDocumentChanged();
	}
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		checkDocumentChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkDocumentChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		checkDocumentChanged();
	}

	/**
	 * Sets the document changed flag false
	 */
	public void clearDocumentChanged() {
		_documentChanged = false;
		_originalText = _owner.getText();
		setFrameTitle();
	}
	
	/**
	 * Returns true if the document has been changed since the flag last cleared
	 * @return
	 */
	public boolean getDocumentChanged() {
		return _documentChanged;
	}
	
	/**
	 * Check if the document has been changed
	 */
	private void checkDocumentChanged() {
		// Differing lengths prove a change without comparing the text; equal lengths need a full
		// compare, so typing then deleting a character back to the snapshot clears the flag and
		// the star.
		if(_originalText.length() == _owner.getText().length()) {
			_documentChanged =  !_originalText.equals(_owner.getText());
		}
		else {
			_documentChanged = true;
		}
		setFrameTitle();
	}

	private void setFrameTitle() {
		if(_frame != null) {
	   		String title = _frame.getTitle();
			if(_documentChanged) {
				// The check keeps repeated edits from stacking stars.
				if(!title.endsWith(" *")) {
					_frame.setTitle(title + " *");
				}
			}
			else {
				if(title.endsWith(" *")) {
					_frame.setTitle(title.substring(0, title.length() - 2));
				}
			}
		}
	}
	
	private boolean _documentChanged = false;
	private String _originalText;
	private final JFrame _frame;
	private final JTextPane _owner;
}
