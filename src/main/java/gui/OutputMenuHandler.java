/*
 * Builds the Output menu and routes its events: one instance listens to every item, handling plain
 * items through actionPerformed and the two check boxes through itemStateChanged. Each handler
 * identifies the item by comparing the event source with the fields set in buildMenu. It then
 * passes the request to the static Logger: clear the output after confirmation, open the log
 * folder, or switch file logging and timestamps on or off. The check boxes start from the saved
 * settings.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import main.Logger;
import main.Settings;

class OutputMenuHandler implements ActionListener, ItemListener {
	
	public OutputMenuHandler(JFrame parentFrame) {
    	_parentFrame = parentFrame;
    	buildMenu();
	}

	
	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Sources are compared with the item fields, so events from any other component are
		// ignored.
		if(source.equals(_clearOutput)) {
			clearOutput();
		}
		else if(source.equals(_outputLogLocation)) {
			openLogLocation();
		}
	}


	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();

		if(source.equals(_outputToFile)) {
			// SELECTED maps to true and DESELECTED to false, so the Logger setting follows the
			// check mark.
			setOutputToFile(e.getStateChange() == ItemEvent.SELECTED);
		}
		else if(source.equals(_outputTimeStamp)) {
			setOutputTimeStamp(e.getStateChange() == ItemEvent.SELECTED);
		}
	}


	public JMenu getOutputMenu() {
		return _outputMenu;
	}

	
	private void buildMenu() {

		_outputMenu = new JMenu("Output");	
		_clearOutput = new JMenuItem("Clear");
		JMenu outputOptions = new JMenu("Options");
		_outputToFile = new JCheckBoxMenuItem("Output to log file");	
		_outputLogLocation = new JMenuItem("Open log location");	
		_outputTimeStamp = new JCheckBoxMenuItem("Show timestamp");
    	
		_outputMenu.add(outputOptions);
		outputOptions.add(_outputTimeStamp);
		outputOptions.addSeparator();
		outputOptions.add(_outputToFile);
		outputOptions.add(_outputLogLocation);

		_outputMenu.add(_clearOutput);

		_outputMenu.setMnemonic(KeyEvent.VK_U);
	
		// Set the output sub menu mnemonic keys
    	outputOptions.setMnemonic(KeyEvent.VK_O);
		// L is also Clear's mnemonic, but Clear sits in the Output menu and this item in the
		// Options submenu, so they do not collide.
		_outputToFile.setMnemonic(KeyEvent.VK_L);
		_outputLogLocation.setMnemonic(KeyEvent.VK_C);
		_outputTimeStamp.setMnemonic(KeyEvent.VK_S);
	
		// Assign the key accelerator keys
		_clearOutput.setMnemonic(KeyEvent.VK_L);   	
		// Ctrl+L clears the output from anywhere in the window, still going through the
		// confirmation dialog.
		_clearOutput.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
	
		// Set the menu selections from the settings
		_outputToFile.setSelected(Settings.getOutputToFile());
		// The initial states are set before the listeners are attached, so this does not fire
		// itemStateChanged and push the same values back into the Logger.
		_outputTimeStamp.setSelected(Settings.getOutputTimeStamp());
	
		// Assign the listeners
		_clearOutput.addActionListener(this);
		_outputTimeStamp.addItemListener(this);
		_outputToFile.addItemListener(this);
		_outputLogLocation.addActionListener(this);
  	}
		

	/**
	 * Clear the output
	 */
	private void clearOutput() {
		int option = 
			JOptionPane.showConfirmDialog(
					_parentFrame, "Are you sure you want to clear the output?",
					"Clear Output", 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.INFORMATION_MESSAGE);
		
		// Only an explicit Yes clears; No or closing the dialog leaves the output untouched.
		if(option == JOptionPane.YES_OPTION) {
			Logger.clearOutput();
		}
	}		
	

	/**
	 * Open the log location folder in file explorer
	 */
	private void openLogLocation() {
		Logger.openLogFolder(_parentFrame);
	}
	
	
	/**
	 * Called when the setting is changed
	 * @param enabled
	 */
	private void setOutputToFile(boolean enabled) {
		Logger.setLogToFile(enabled);
    }


	/**
	 * Called when the setting is changed
	 * @param enabled
	 */
	private void setOutputTimeStamp(boolean enabled) {
		Logger.setShowTimeStamp(enabled);
    }

	
	private final JFrame _parentFrame;
	
	private JMenu _outputMenu;
	private JMenuItem _clearOutput;
	private JCheckBoxMenuItem _outputToFile;
	private JMenuItem _outputLogLocation;
	private JCheckBoxMenuItem _outputTimeStamp;

}
