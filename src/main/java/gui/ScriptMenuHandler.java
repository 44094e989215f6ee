/*
 * Builds the "Script" menu and turns its clicks into settings changes, script edits and script
 * runs. The constructor builds every item and registers this object as the single action and item
 * listener. Both listener methods dispatch on the event source: checkbox toggles and spinner
 * dialogs write to Settings, and the Insert items call ScriptHandler.insertCommand. Run starts the
 * script on a background thread and relabels the same item "Stop", so the item's text tells the
 * next click whether to run or stop.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.NumberFormatter;

import main.Logger;
import main.Settings;

import script.ScriptHandler;
import script.ScriptLine.ControlCommand;

/**
 * Owns its menu items; getScriptMenu exposes the built menu to the caller, who must attach it to a
 * menu bar before it is visible.
 */
class ScriptMenuHandler implements ActionListener, ItemListener {
    private final ScriptHandler _scriptHandler;
    private final JFrame _parentFrame;

    private JMenu _scriptMenu;
    /**
     * The Run item doubles as the Stop item: its label is switched between "Run" and "Stop", and
     * that label selects the action.
     */
    private JMenuItem _validateScript;
    private JMenuItem _runScript;
    
    private JCheckBoxMenuItem _wordWrapMenu;
    /**
     * Plain items whose labels show the current numeric setting; clicking one opens a spinner
     * dialog, and the label is rewritten when the value changes.
     */
    private JMenuItem _iterationsMenu;
    private JCheckBoxMenuItem _infiniteMenu;
    private JMenuItem _iterationDelayMenu;
    private JMenuItem _commandDelayMenu;
    private JCheckBoxMenuItem _iterationConnectMenu;
    private JCheckBoxMenuItem _waitForCardMenu;
    
    private JMenuItem _scriptAddReset;
    private JMenuItem _scriptAddConnectT0;
    private JMenuItem _scriptAddConnectT1;
    private JMenuItem _scriptAddConnectDefault;
    private JMenuItem _scriptAddConnectDirect;
    private JMenuItem _scriptAddDisconnect;
    
    private JMenuItem _scriptAddIterations;
    private JMenuItem _scriptAddRunInfinite;
    private JMenuItem _scriptAddWaitForCard;
    private JMenuItem _scriptAddCommandDelay;
    private JMenuItem _scriptAddScriptRunDelay;
    private JMenuItem _scriptAddApdu;
    private JMenuItem _scriptAddEscape;
    
    public ScriptMenuHandler(JFrame parentFrame, ScriptHandler scriptHandler) {
        _parentFrame = parentFrame;
        _scriptHandler = scriptHandler;
        
        buildMenu();
    }
    
    // ActionListener
    @Override
    public void actionPerformed(ActionEvent e) {
        // Every registered item reports to this one listener, so the source decides the action;
        // items not matched here fall through and do nothing.
        Object source = e.getSource();
        if (source.equals(_validateScript)) {
            validateScript();
        }
        else if (source.equals(_runScript)) {
            // The action command defaults to the item's text, so "Run" starts the script and
            // anything else ("Stop", set by runScript) stops it.
            handleRunScript(e.getActionCommand().equals("Run"));
        }
        else if (source.equals(_iterationsMenu)) {
            askAndSetNewValue(_iterationsMenu);
        }
        else if (source.equals(_iterationDelayMenu)) {
            askAndSetNewValue(_iterationDelayMenu);
        }
        else if (source.equals(_commandDelayMenu)) {
            askAndSetNewValue(_commandDelayMenu);
        }
        else if (source.equals(_scriptAddReset)) {
            // Each Insert item maps one-to-one to a ControlCommand, and ScriptHandler decides
            // where and how it is inserted.
            _scriptHandler.insertCommand(ControlCommand.RESET);
        }
        else if (source.equals(_scriptAddConnectT0)) {
            _scriptHandler.insertCommand(ControlCommand.CONNECTT0);
        }
        else if (source.equals(_scriptAddConnectT1)) {
            _scriptHandler.insertCommand(ControlCommand.CONNECTT1);
        }
        else if (source.equals(_scriptAddConnectDefault)) {
            _scriptHandler.insertCommand(ControlCommand.CONNECTDEFAULT);
        }
        else if (source.equals(_scriptAddConnectDirect)) {
            _scriptHandler.insertCommand(ControlCommand.CONNECTDIRECT);
        }
        else if (source.equals(_scriptAddDisconnect)) {
            _scriptHandler.insertCommand(ControlCommand.DISCONNECT);
        }
        else if (source.equals(_scriptAddIterations)) {
            _scriptHandler.insertCommand(ControlCommand.ITERATIONS);
        }
        else if (source.equals(_scriptAddRunInfinite)) {
            _scriptHandler.insertCommand(ControlCommand.RUNINFINITE);
        }
        else if (source.equals(_scriptAddWaitForCard)) {
            _scriptHandler.insertCommand(ControlCommand.WAITFORCARD);
        }
        else if (source.equals(_scriptAddCommandDelay)) {
            _scriptHandler.insertCommand(ControlCommand.COMMANDDELAY);
        }
        else if (source.equals(_scriptAddScriptRunDelay)) {
            _scriptHandler.insertCommand(ControlCommand.SCRIPTRUNDELAY);
        }
        else if (source.equals(_scriptAddApdu)) {
            _scriptHandler.insertCommand(ControlCommand.APDU);
        }
        else if (source.equals(_scriptAddEscape)) {
            _scriptHandler.insertCommand(ControlCommand.ESCAPE);
        }
    }
    
    // ItemListener
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the four checkbox items are registered as item listeners, so only they can reach
        // these branches.
        Object source = e.getSource();
        
        if (source.equals(_wordWrapMenu)) {
            // A SELECTED change means the box is now ticked; DESELECTED passes false.
            setWordWrap(e.getStateChange() == ItemEvent.SELECTED);
        }
        else if (source.equals(_infiniteMenu)) {
            setInfiniteIterations(e.getStateChange() == ItemEvent.SELECTED);
        }
        else if (source.equals(_waitForCardMenu)) {
            setWaitForCard(e.getStateChange() == ItemEvent.SELECTED);
        }
        else if (source.equals(_iterationConnectMenu)) {
            setIterationConnect(e.getStateChange() == ItemEvent.SELECTED);
        }
    }
    
    public JMenu getScriptMenu() {
        return _scriptMenu;
    }
    
    /**
     * Steps run in order: create items, add tooltips and mnemonics, assemble the menus, load saved
     * state and only then register listeners, so the setSelected calls below fire no events back
     * into Settings.
     */
    private void buildMenu() {
    	_scriptMenu = new JMenu("Script");
        
        _validateScript = new JMenuItem("Validate");
        _runScript = new JMenuItem("Run");

        JMenu scriptOptions = new JMenu("Options");
        
        _wordWrapMenu = new JCheckBoxMenuItem("Word wrap");
        // Labels embed the stored value at build time; askAndSetNewValue rewrites them with the
        // same formats when the value changes.
        _iterationsMenu = new JMenuItem(String.format("Script Run Iterations: %d", Settings.getScriptIterations()));
        _infiniteMenu = new JCheckBoxMenuItem("Infinite");
        _iterationDelayMenu = new JMenuItem(String.format("Delay between script runs: %d ms", Settings.getScriptIterationDelay()));
        _commandDelayMenu = new JMenuItem(String.format("Delay between commands: %d ms", Settings.getScriptCommandDelay()));
        _iterationConnectMenu = new JCheckBoxMenuItem("Connect per iteration");
        _waitForCardMenu = new JCheckBoxMenuItem("Wait for card before running");
        
        JMenu scriptInsert = new JMenu("Insert");
        
        _scriptAddReset = new JMenuItem("RESET command");
        _scriptAddConnectT0 = new JMenuItem("CONNECT T=0 command");
        _scriptAddConnectT1 = new JMenuItem("CONNECT T=1 command");
        _scriptAddConnectDefault = new JMenuItem("CONNECT DEFAULT command");
        _scriptAddConnectDirect = new JMenuItem("CONNECT DIRECT command");
        _scriptAddDisconnect = new JMenuItem("DISCONNECT command");
        
        _scriptAddIterations = new JMenuItem("ITERATIONS command");
        _scriptAddRunInfinite = new JMenuItem("RUNINFINITE command");
        _scriptAddWaitForCard = new JMenuItem("WAITFORCARD command");
        _scriptAddCommandDelay = new JMenuItem("COMMANDDELAY command");
        _scriptAddScriptRunDelay = new JMenuItem("SCRIPTRUNDELAY command");
        
        _scriptAddApdu = new JMenuItem("APDU command");
        
        _scriptAddEscape = new JMenuItem("ESCAPE command");
        
        _scriptAddReset.setToolTipText("Reset Card using current active protocol");
        _scriptAddConnectT0.setToolTipText("Connect card using T=0 protocol");
        _scriptAddConnectT1.setToolTipText("Connect card using T=1 protocol");
        _scriptAddConnectDefault.setToolTipText("Connect card using the card default protocol");
        _scriptAddConnectDirect.setToolTipText("Connect card using Direct mode");
        _scriptAddDisconnect.setToolTipText("Disconnect card");
        
        _scriptAddIterations.setToolTipText("Number of script iterations");
        _scriptAddRunInfinite.setToolTipText("Run script infinitely");
        _scriptAddWaitForCard.setToolTipText("Wait for detected card before running script");
        _scriptAddCommandDelay.setToolTipText("Add a delay in milliseconds between commands");
        _scriptAddScriptRunDelay.setToolTipText("Add a delay in milliseconds between script runs");
        
        _scriptAddApdu.setToolTipText("APDU command");
        
        _scriptAddEscape.setToolTipText("ESCAPE command");
        
        // Mnemonics only need to be unique within one menu, so VK_I can serve both the Insert
        // submenu and the Infinite checkbox, which sits in Options.
        _scriptMenu.setMnemonic(KeyEvent.VK_P);
        scriptOptions.setMnemonic(KeyEvent.VK_O);
        _wordWrapMenu.setMnemonic(KeyEvent.VK_R);
        _iterationsMenu.setMnemonic(KeyEvent.VK_T);
        _infiniteMenu.setMnemonic(KeyEvent.VK_I);
        _iterationDelayMenu.setMnemonic(KeyEvent.VK_D);
        _commandDelayMenu.setMnemonic(KeyEvent.VK_M);
        _iterationConnectMenu.setMnemonic(KeyEvent.VK_C);
        _waitForCardMenu.setMnemonic(KeyEvent.VK_W);
        
        scriptInsert.setMnemonic(KeyEvent.VK_I);
        _scriptAddReset.setMnemonic(KeyEvent.VK_R);
        _scriptAddConnectT0.setMnemonic(KeyEvent.VK_0);
        _scriptAddConnectT1.setMnemonic(KeyEvent.VK_1);
        _scriptAddConnectDefault.setMnemonic(KeyEvent.VK_D);
        _scriptAddConnectDirect.setMnemonic(KeyEvent.VK_E);
        _scriptAddDisconnect.setMnemonic(KeyEvent.VK_C);
        
        _scriptAddIterations.setMnemonic(KeyEvent.VK_T);
        _scriptAddRunInfinite.setMnemonic(KeyEvent.VK_I);
        _scriptAddWaitForCard.setMnemonic(KeyEvent.VK_W);
        _scriptAddCommandDelay.setMnemonic(KeyEvent.VK_O);
        _scriptAddScriptRunDelay.setMnemonic(KeyEvent.VK_S);
        
        _scriptAddApdu.setMnemonic(KeyEvent.VK_A);
        
        _scriptAddEscape.setMnemonic(KeyEvent.VK_P);
        
        // Run script commands
        _validateScript.setMnemonic(KeyEvent.VK_V);
        // F4 and F5 fire Validate and Run without opening the menu; F5 also stops a running
        // script, because it fires the same item, whose label is then "Stop".
        _validateScript.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        
        _runScript.setMnemonic(KeyEvent.VK_U);
        _runScript.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        
        // Populate Script Menu
        _scriptMenu.add(scriptOptions);
        scriptOptions.add(_wordWrapMenu);
        scriptOptions.addSeparator();
        scriptOptions.add(_iterationsMenu);
        scriptOptions.add(_infiniteMenu);
        scriptOptions.addSeparator();
        scriptOptions.add(_commandDelayMenu);
        scriptOptions.add(_iterationDelayMenu);
        scriptOptions.addSeparator();
        scriptOptions.add(_iterationConnectMenu);
        scriptOptions.add(_waitForCardMenu);
        _scriptMenu.add(scriptInsert);
        _scriptMenu.addSeparator();
        scriptInsert.add(_scriptAddReset);
        scriptInsert.add(_scriptAddConnectT0);
        scriptInsert.add(_scriptAddConnectT1);
        scriptInsert.add(_scriptAddConnectDefault);
        scriptInsert.add(_scriptAddConnectDirect);
        scriptInsert.add(_scriptAddDisconnect);
        scriptInsert.add(_scriptAddIterations);
        scriptInsert.add(_scriptAddRunInfinite);
        scriptInsert.add(_scriptAddWaitForCard);
        scriptInsert.add(_scriptAddCommandDelay);
        scriptInsert.add(_scriptAddScriptRunDelay);
        scriptInsert.add(_scriptAddApdu);
        scriptInsert.add(_scriptAddEscape);
        _scriptMenu.add(_validateScript);
        _scriptMenu.add(_runScript);
        
        // Set values from settings
        _wordWrapMenu.setSelected(Settings.getScriptWordWrap());
        // With infinite runs active, the iteration count has no effect, so its item starts
        // disabled; setInfiniteIterations keeps this in step later.
        if (Settings.getScriptIterationsInfinite()) {
        	_iterationsMenu.setEnabled(false);
        }
        _infiniteMenu.setSelected(Settings.getScriptIterationsInfinite());
        _iterationConnectMenu.setSelected(Settings.getScriptConnectEachIteration());
        _waitForCardMenu.setSelected(Settings.getScriptWaitForCard());
        
        // Add action handlers
        _scriptAddReset.addActionListener(this);
        _scriptAddConnectT0.addActionListener(this);
        _scriptAddConnectT1.addActionListener(this);
        _scriptAddConnectDefault.addActionListener(this);
        _scriptAddConnectDirect.addActionListener(this);
        _scriptAddDisconnect.addActionListener(this);
        
        _scriptAddIterations.addActionListener(this);
        _scriptAddRunInfinite.addActionListener(this);
        _scriptAddWaitForCard.addActionListener(this);
        _scriptAddCommandDelay.addActionListener(this);
        _scriptAddScriptRunDelay.addActionListener(this);
        
        _scriptAddApdu.addActionListener(this);
        
        _scriptAddEscape.addActionListener(this);
        
        _iterationsMenu.addActionListener(this);
        _commandDelayMenu.addActionListener(this);
        _iterationDelayMenu.addActionListener(this);
        
        _wordWrapMenu.addItemListener(this);
        _infiniteMenu.addItemListener(this);
        _iterationConnectMenu.addItemListener(this);
        _waitForCardMenu.addItemListener(this);
        
        // Run script commands
        _validateScript.addActionListener(this);
        _runScript.addActionListener(this);
    }
    
    /**
     * Enables or disables the iteration-count item together with the stored flag, so the item is
     * usable only when runs are finite.
     */
    private void setInfiniteIterations(boolean isSelected) {
        if (isSelected) {
            _iterationsMenu.setEnabled(false);
            Settings.setIterationsInfinite(true);
        }
        else {
            _iterationsMenu.setEnabled(true);
            Settings.setIterationsInfinite(false);
        }
    }
    
    /**
     * Stores the preference and applies it to the open editor at once.
     */
    private void setWordWrap(boolean isSelected) {
        Settings.setScriptWordWrap(isSelected);
        _scriptHandler.setScriptWordWrap(isSelected);
    }
    
    private void setWaitForCard(boolean isSelected) {
        Settings.setScriptWaitForCard(isSelected);
    }
    
    private void setIterationConnect(boolean isSelected) {
        Settings.setScriptConnectEachIteration(isSelected);
    }
    
    /**
     * Only success is logged here; on failure nothing more is logged by this method.
     */
    private void validateScript() {
        Logger.addLine("Validating script...");
        if (_scriptHandler.validateScript()) {
            Logger.addLine("Script validation success! No errors found...");
        }
    }
    
    private void handleRunScript(boolean runScript) {
        if (runScript) {
            runScript();
        }
        else {
            stopScript();
        }
    }
    
    /**
     * The label changes before the thread starts, so a second click during the run reaches
     * stopScript rather than starting another run.
     */
    private void runScript() {
        Logger.addLine("Running script...");
        _runScript.setText("Stop");
        
        // ScriptHandler.runScript is called on its own thread rather than on the Swing event
        // thread, so the menu and F5 can still deliver Stop while it runs.
        Thread runWaiterThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                // A false result is logged as an abort; a successful run logs nothing here.
                if (!_scriptHandler.runScript(true)) {
                    Logger.addLine("Script run aborted!");
                }
                
                // Swing components must be changed on the event thread, so the label is reset
                // through invokeLater; once reset, the next click runs the script again.
                SwingUtilities.invokeLater(() -> _runScript.setText("Run"));
            }
        });
        
        runWaiterThread.start();
    }
    
    private void stopScript() {
        _scriptHandler.stopScript();
    }
    
    /**
     * Reads the current setting, asks for a new one and, only if it differs, stores it and
     * relabels the item. Cancelling returns the original value, so nothing is written. Iterations
     * must be at least 1, while both delays may be 0.
     */
    private void askAndSetNewValue(JMenuItem menuItem) {
        int originalValue;
        int newValue;
        
        if (menuItem.equals(_iterationsMenu)) {
            originalValue = Settings.getScriptIterations();
            newValue = showSpinnerDialog("Enter iterations", originalValue, 1);
            // For example, a stored value of 10 that is confirmed unchanged as 10 skips both the
            // Settings write and the relabel.
            if (newValue != originalValue) {
                Settings.setScriptIterations(newValue);
                menuItem.setText(String.format("Script Run Iterations: %d", newValue));
            }
        }
        else if (menuItem.equals(_iterationDelayMenu)) {
            originalValue = Settings.getScriptIterationDelay();
            newValue = showSpinnerDialog("Enter script run delay (ms)", originalValue, 0);
            if (newValue != originalValue) {
                Settings.setScriptIterationDelay(newValue);
                menuItem.setText(String.format("Delay between script runs: %d ms", newValue));
            }
        }
        else if (menuItem.equals(_commandDelayMenu)) {
            originalValue = Settings.getScriptCommandDelay();
            newValue = showSpinnerDialog("Enter command delay (ms)", originalValue, 0);
            if (newValue != originalValue) {
                Settings.setScriptCommandDelay(newValue);
                menuItem.setText(String.format("Delay between commands: %d ms", newValue));
            }
        }
    }
    
    /**
     * Shows a numeric spinner input dialog.
     * @param title The title of the dialog.
     * @param initialValue The initial value.
     * @param minimumValue The minimum allowed value.
     * @return The number entered into the spinner.
     */
    private int showSpinnerDialog(String title, int initialValue, int minimumValue) {
        // Starts as the initial value, which is returned on Cancel, on closing the dialog or when
        // the typed text cannot be committed.
        int result = initialValue;
        // Values lie between minimumValue and 999999 in steps of 1, matching the six-digit
        // "######" editor pattern.
        SpinnerNumberModel sModel = new SpinnerNumberModel(initialValue, minimumValue, 999999, 1);
        JSpinner spinner = new JSpinner(sModel);
        JSpinner.NumberEditor numberEditor = new JSpinner.NumberEditor(spinner, "######");
        JPanel panelSpinner = new JPanel();
        JFormattedTextField txt = numberEditor.getTextField();

        ((NumberFormatter) txt.getFormatter()).setAllowsInvalid(false);
        spinner.setEditor(numberEditor);
        panelSpinner.setLayout(new GridBagLayout());
        panelSpinner.setMinimumSize(new Dimension(100, 30));
        panelSpinner.add(spinner);
        
        // This UIManager entry is global, so it also applies to every later JOptionPane in the
        // application.
        UIManager.put("OptionPane.minimumSize", new Dimension(100, 30));

        // Passing null options gives the standard OK and Cancel buttons for OK_CANCEL_OPTION;
        // closing the window returns CLOSED_OPTION, which is treated like Cancel.
        int option = JOptionPane.showOptionDialog(_parentFrame, panelSpinner, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (option == JOptionPane.OK_OPTION) {
            try {
                // Text typed but not yet committed (for example 25 typed over 10, then OK clicked
                // straight away) is pushed into the model here; without this step getValue would
                // still return 10.
                spinner.commitEdit();
                result = (Integer) spinner.getValue();
            }
            catch (ParseException e) {
            }
        }
        
        return result;
    }
}
