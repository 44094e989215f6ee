/*
 * Keeps the Readers menu in step with the card readers the shared handler reports, and lets the
 * user pick one. The menu is rebuilt from scratch at construction and on each Refresh, logging
 * what it finds. Each reader becomes a check box whose click is handed to SelectReader, which asks
 * the handler to use that reader and clears every other check mark.
 */
package gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import main.Logger;

import pcsc.SmartCardHandler;

class ReaderMenuHandler implements ActionListener {
	
	
	public ReaderMenuHandler(SmartCardHandler smartCardHandler) {
		_smartCardHandler = smartCardHandler;
		buildMenu();
	}
	
	
	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source.equals(_refreshReaders)) {
			buildReaderMenu();
		}
	}


	public JMenu getReaderMenu() {
		return _readerMenu;
	}


	private void buildMenu() {
    	
		_readerMenu = new JMenu("Readers");	
		// A stay-open item, so refreshing does not close the menu; the same item is reused across
		// rebuilds and re-added at the bottom each time.
		_refreshReaders = new StayOpenMenuItem("Refresh");
		
		_readerMenu.setMnemonic(KeyEvent.VK_E);
		_refreshReaders.setMnemonic(KeyEvent.VK_R);
    	_refreshReaders.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
		
		_refreshReaders.addActionListener(this);
		
		buildReaderMenu();
    }
	
	
	/*
	 * Builds the Reader list
	 */
	private void buildReaderMenu() {
	
		List<String> readerList = new ArrayList<String>();
	
		// Everything, including Refresh, is removed first so repeated refreshes don't pile up
		// entries; Refresh and its separator are added back below.
		_readerMenu.removeAll();
	    
		Logger.addLine(false, "Listing Smart Card Readers...");
	
		// If listing fails, the menu holds only the separator and Refresh.
		if(_smartCardHandler.getReaderList(readerList)) {
	
			if(readerList.size() == 0) {
				Logger.addLine(false, "No readers found, please connect an Acme reader first");
				// This placeholder gets no listener, so clicking it does nothing.
				JMenuItem noReaders = new JMenuItem("No readers connected");
				_readerMenu.add(noReaders);
			}
			else {
				ActionListener readerListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) { 
						// Just toggle the pertinent options 
						System.out.println(e.getActionCommand());
						// The action command defaults to the item's text, which is the reader
						// name.
						SelectReader(_readerMenu, e.getActionCommand());
					}
				};

				Logger.addLine(false, "Found %d readers:", readerList.size());
				// Read the reader list and turn each one into a menu item
				for(String reader : readerList) {
					JCheckBoxMenuItem readerMenuItem = new JCheckBoxMenuItem(reader);
					Logger.addLine(false, " - " + reader);
					_readerMenu.add(readerMenuItem);
					readerMenuItem.addActionListener(readerListener);
				}
			}
		}
		_readerMenu.addSeparator();
		_readerMenu.add(_refreshReaders);
		// Repacks the popup so it resizes to the new entries while it is open.
		_readerMenu.getPopupMenu().pack();
	}
	
	
	/**
	 * Select the reader required and unselect all others
	 * @param selectedReader
	 */
	private void SelectReader(JMenu readerMenu, String selectedReader) {
		
		// For example, with readers A and B where A is checked, clicking B checks B, asks the
		// handler for B, and unchecks A.
		for(int ix=0; ix < readerMenu.getItemCount(); ix++) {
			Component component = readerMenu.getMenuComponent(ix);
			
			// Skip it if it's a separator
			if(component instanceof JSeparator) continue;
			
			JMenuItem item = readerMenu.getItem(ix);
			if(item.getText().equals(selectedReader)) {
				// Only a click that turns the mark on selects the reader; unchecking the current
				// reader changes nothing in the handler.
				if(item.isSelected()) {
					if(_smartCardHandler.setSelectedReader(selectedReader)) {
						Logger.addLine("Reader %s selected", selectedReader);
					}
					else {
						// If the handler rejects the reader, the mark is removed so the menu does
						// not show a reader that was not selected.
						item.setSelected(false);
					}
				}
			}
			else {
				item.setSelected(false);
			}
		}
	}

	
	private final SmartCardHandler _smartCardHandler;
	
	private JMenu _readerMenu;
	private StayOpenMenuItem _refreshReaders;

}
