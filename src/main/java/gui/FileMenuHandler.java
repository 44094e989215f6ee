package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import main.Logger;
import main.Settings;

import script.ScriptHandler;

/** Handles the File menu UI */
class FileMenuHandler implements ActionListener {
  private final JFrame _parentFrame;
  private final ScriptHandler _scriptHandler;

  private JMenu _fileMenu;
  private JMenuItem _newFile;
  private JMenuItem _openFile;
  private JMenu _recentFiles;
  private JMenuItem _saveFile;
  private JMenuItem _saveAsFile;
  private JMenuItem _exitMenu;

  /**
   * Public constructor
   *
   * @param parentFrame  Parent frame for the UI (for modal purpose)
   * @param scriptHandler Script-Handler instance (to call methods or query)
   */
  public FileMenuHandler(JFrame parentFrame, ScriptHandler scriptHandler) {
    // The parent frame keeps file choosers and dialogs attached to the main window.
    _parentFrame = parentFrame;
    _scriptHandler = scriptHandler;

    buildMenu();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    if (source.equals(_newFile)) {
      newFile();
    } else if (source.equals(_openFile)) {
      openFile();
    } else if (source.equals(_saveFile)) {
      saveFile();
    } else if (source.equals(_saveAsFile)) {
      saveAsFile();
    } else if (source.equals(_exitMenu)) {
      exit();
    }
  }

  /**
   * Get the main menu to add to a menu bar
   *
   * @return Menu items
   */
  public JMenu getFileMenu() {
    return _fileMenu;
  }

  /**
   * Handle the attempt to exit the program. This method should be called if the user tries
   * terminating the program in another way than selecting the proper menu item for exiting.
   */
  public void onExit() {
    // Runs the same checks as the Exit item. If the user cancels, it returns without exiting, so
    // the caller's window must stay open.
    exit();
  }

  /** Create the File menu */
  private void buildMenu() {
    _fileMenu = new JMenu("File");
    _newFile = new JMenuItem("New");
    _openFile = new JMenuItem("Open");
    _recentFiles = new JMenu("Open Recent");
    _saveFile = new JMenuItem("Save");
    _saveAsFile = new JMenuItem("Save As");
    _exitMenu = new JMenuItem("Exit");

    _fileMenu.setMnemonic(KeyEvent.VK_F);
    _newFile.setMnemonic(KeyEvent.VK_N);
    _newFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
    _openFile.setMnemonic(KeyEvent.VK_O);
    _openFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
    _recentFiles.setMnemonic(KeyEvent.VK_R);
    _saveFile.setMnemonic(KeyEvent.VK_S);
    _saveFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    _saveAsFile.setMnemonic(KeyEvent.VK_A);
    _saveAsFile.setAccelerator(
        KeyStroke.getKeyStroke(
            KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));
    _exitMenu.setMnemonic(KeyEvent.VK_X);

    _fileMenu.add(_newFile);
    _fileMenu.add(_openFile);
    _fileMenu.add(_recentFiles);
    _fileMenu.addSeparator();
    _fileMenu.add(_saveFile);
    _fileMenu.add(_saveAsFile);
    _fileMenu.addSeparator();
    _fileMenu.add(_exitMenu);

    // Called after the submenu is added. It is called again after every successful open or save to
    // rebuild the list.
    getRecentFiles(_recentFiles);

    _newFile.addActionListener(this);
    _openFile.addActionListener(this);
    _saveFile.addActionListener(this);
    _saveAsFile.addActionListener(this);
    _exitMenu.addActionListener(this);
  }

  /**
   * Add the latest files opened to the Recent Files menu.
   *
   * @param recentFilesMenu JMenu entry for the Recent Files menu.
   */
  private void getRecentFiles(JMenu recentFilesMenu) {
    ArrayList<String> recentFiles = Settings.getRecentFiles();

    // Clear all the old sub-items from the menu
    recentFilesMenu.removeAll();

    // An empty history disables the submenu instead of showing an empty popup.
    if (recentFiles.isEmpty()) {
      recentFilesMenu.setEnabled(false);
    } else {
      recentFilesMenu.setEnabled(true);
      for (String recentFile : recentFiles) {
        JMenuItem recentFileItem = new JMenuItem(recentFile);
        recentFilesMenu.add(recentFileItem);

        // Add action-listener for this item
        recentFileItem.addActionListener(
            new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                if (changedScriptSaved()) {
                  // A JMenuItem's action command defaults to its label, and the label is the file
                  // path, so this yields the path to open.
                  String recentFile = e.getActionCommand();

                  // Read the script and check if it was successful
                  // (If it fails, it will show an error)
                  if (_scriptHandler.readScript(recentFile)) {
                    Logger.addLine("Open script [%s] success!", recentFile);
                  }
                }
              }
            });
      }
    }

    // Update the size of the popup box to match the content
    recentFilesMenu.getPopupMenu().pack();
  }

  /**
   * Let the user choose the path under which the script should be saved.
   *
   * <p>The chosen path becomes the current script file path.
   *
   * @return True if a path was chosen; False if the user aborted the operation.
   */
  private boolean selectScriptSaveAs() {
    boolean result = false;

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Save Script As");
    int option = fileChooser.showSaveDialog(_parentFrame);

    // Any other result (cancel, close, error) leaves the current script path unchanged and returns
    // false.
    if (option == JFileChooser.APPROVE_OPTION) {

      // Save the target file path
      _scriptHandler.setCurrentScriptFilePath(fileChooser.getSelectedFile().toString());
      result = true;
    }

    return result;
  }

  /**
   * Saves the script. This will include the path from where it was loaded if already existing, or
   * will provide a file-chooser dialog if new.
   *
   * @param saveAs <b>true</b> the user requests to save the script as a new file; <b>false</b> the
   *               script should be saved to disk without a file-chooser dialog.
   * @return <b>true</b> if the script was saved successfully; <b>false</b> if it was not saved for
   *     some reason.
   */
  private boolean saveScript(boolean saveAs) {
    boolean result = false;

    // A false from selectScriptSaveAs means the user cancelled the chooser, so nothing is written
    // and false is returned.
    if (saveAs) {
      if (selectScriptSaveAs()) {
        result = _scriptHandler.saveScript();
      }
    } else {
      result = _scriptHandler.saveScript();
    }

    return result;
  }

  /**
   * Check if there are unsaved changes to a script. If there are, ask the user if they want to save
   * it and act accordingly.
   *
   * @return Should continue with operation (<b>true</b>) or not (<b>false</b>).
   */
  private boolean changedScriptSaved() {
    boolean result;

    // Should prompt if to save pending changes?
    if (_scriptHandler.scriptHasChanges()) {
      // If there are changes, ask to store the changes.
      int option =
          JOptionPane.showConfirmDialog(
              _parentFrame,
              "The script has changes.\nDo you want to save the script first?",
              "Save Script",
              JOptionPane.YES_NO_CANCEL_OPTION,
              JOptionPane.INFORMATION_MESSAGE);

      // What answer did the user give on the save file question?
      if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
        // User decided not to continue, or closed the question.
        result = false;
      } else if (option == JOptionPane.OK_OPTION) {
        // User decided to continue but with saving file
        result = saveScript(_scriptHandler.scriptIsNew());
      } else {
        // User decided to continue with out saving file first
        result = true;
      }
    } else {
      result = true;
    }

    return result;
  }

  /** Create a new empty Smart Card Script. */
  private void newFile() {
    // Should prompt to save pending changes?
    if (changedScriptSaved()) {
      _scriptHandler.newScript();
      Logger.addLine("New script initiated.");
    }
  }

  /**
   * Let the user open a new script and verify it was loaded correctly. If the operation was
   * successful, it will also save it to the "recent files" list.
   */
  private void openFile() {
    // Should prompt to save pending changes?
    if (changedScriptSaved()) {
      JFileChooser fileChooser = new JFileChooser();

      // Did the user select a file?
      int result = fileChooser.showOpenDialog(_parentFrame);
      if (result == JFileChooser.APPROVE_OPTION) {

        // Get the path of the selected file
        String scriptPath = fileChooser.getSelectedFile().getPath();

        // Read the script and check if loading was successful
        if (_scriptHandler.readScript(scriptPath)) {

          // Write the result in the log
          Logger.addLine("Open script [%s] success!", scriptPath);

          // Save the script path to the recent files item and settings
          Settings.addRecentFile(scriptPath);
          // Rebuilds the submenu so the new entry shows without a restart.
          getRecentFiles(_recentFiles);
        }
      }
    }
  }

  /**
   * Store the script to file and ask the user where to store it, if it is a new script.
   *
   * <p>If the user was successful storing the script, it will inform the user through the log
   * window and add the script to the "recent files" list.
   */
  private void saveFile() {
    // An already-saved script is written back to its path without a chooser. Only a new script
    // asks where to save.
    if (saveScript(_scriptHandler.scriptIsNew())) {

      // Write the result in the log
      Logger.addLine("Save script [%s] success!", _scriptHandler.getCurrentScriptFilePath());

      // Save the script path to the recent files item and settings
      Settings.addRecentFile(_scriptHandler.getCurrentScriptFilePath());
      getRecentFiles(_recentFiles);
    }
  }

  /**
   * Asks the user under what path the script should be stored and then stores it. Inform the user
   * about the successful file save through the log window, and add the script to the "recent files"
   * list.
   */
  private void saveAsFile() {
    // Always shows the chooser, even for a script that already has a path.
    if (saveScript(true)) {

      // Write the result in the log
      Logger.addLine("Save script [%s] success!", _scriptHandler.getCurrentScriptFilePath());

      // Save the script path to the recent files item and settings
      Settings.addRecentFile(_scriptHandler.getCurrentScriptFilePath());
      getRecentFiles(_recentFiles);
    }
  }

  /**
   * Exit the application.
   *
   * <p>Check if the script should be saved first, and if a script is running the user should
   * confirm the termination first.
   */
  private void exit() {
    boolean doExit = true;

    // There is a script running?
    if (_scriptHandler.isScriptRunning()) {
      // Ask the user if they want to kill the script.
      int result =
          JOptionPane.showOptionDialog(
              _parentFrame,
              "A script is still running!\nAre you sure you want to exit?",
              "Script running",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              null,
              null);

      // Stop the running script
      if (result == JOptionPane.YES_OPTION) {
        _scriptHandler.stopScript();
      } else {
        doExit = false;
      }
    }

    // Should exit?
    if (doExit) {
      // The script is stopped before the save prompt. Cancelling that prompt still prevents the
      // exit.
      if (changedScriptSaved()) {
        Logger.addLine(false, "--- Program End: %s ---", new Date());
        // The end line is logged before terminate, and terminate runs before System.exit, which
        // does not return.
        Logger.terminate();
        System.exit(0);
      }
    }
  }
}
