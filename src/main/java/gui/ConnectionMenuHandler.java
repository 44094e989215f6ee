/*
 * Builds the Connection menu, which offers two modes (Shared, Direct) and three protocols (Card
 * Default, T=0, T=1) as checkbox items, and reacts when one of them is chosen. Each click is
 * turned into a single Protocol value, where Direct mode is itself a Protocol. That value is saved
 * to Settings, handed to the SmartCardHandler and written to the log. The checkboxes are then
 * redrawn from Settings rather than from the clicked item, so the menu built in the constructor
 * already shows the stored protocol.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import main.Logger;
import main.Settings;

import pcsc.SmartCardHandler;
import pcsc.SmartCardHandler.Protocol;

/** Handles the Connection menu UI */
class ConnectionMenuHandler implements ActionListener {
  /**
   * Receives the new active protocol on every menu click; the menu never reads anything back from
   * it.
   */
  private final SmartCardHandler _smartCardHandler;

  private JMenu _connectionMenu;
  private JCheckBoxMenuItem _connectionModeShared;
  private JCheckBoxMenuItem _connectionModeDirect;
  private JCheckBoxMenuItem _connectionProtocolT0ORT1;
  private JCheckBoxMenuItem _connectionProtocolT0;
  private JCheckBoxMenuItem _connectionProtocolT1;

  /**
   * Public constructor
   *
   * @param smartCardHandler Smart-Card-Handler instance (to call methods or query)
   */
  public ConnectionMenuHandler(SmartCardHandler smartCardHandler) {
    _smartCardHandler = smartCardHandler;

    // Creates every menu item and registers this listener on them. Until this runs, all item
    // fields and getConnectionMenu are null.
    buildMenu();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    boolean modeChanged = false;
    Protocol protocol = Protocol.NA;

    // Choosing Shared always resets the protocol to Card Default, even if T=0 or T=1 was chosen
    // before. modeChanged makes the log show the mode line as well as the protocol line.
    if (source.equals(_connectionModeShared)) {
      modeChanged = true;
      protocol = Protocol.T0ORT1;
    } else if (source.equals(_connectionModeDirect)) {
      modeChanged = true;
      protocol = Protocol.DIRECT;
    } else if (source.equals(_connectionProtocolT0ORT1)) {
      // Protocol items can only be clicked while enabled, that is, outside Direct mode. The mode
      // stays Shared because updateProtocolMenus checks Shared for every protocol other than
      // DIRECT.
      protocol = Protocol.T0ORT1;
    } else if (source.equals(_connectionProtocolT0)) {
      protocol = Protocol.T0;
    } else if (source.equals(_connectionProtocolT1)) {
      protocol = Protocol.T1;
    }

    // Save the new protocol to settings
    Settings.setConnectionProtocol(protocol);

    // Update the protocol for the Smart-Card-Handler class
    _smartCardHandler.setActiveProtocol(protocol);

    // Update the menus base on the newly selected protocol
    updateProtocolMenus();

    // Update the log with the new protocol
    outputSelectedProtocol(modeChanged, Settings.getOutputTimeStamp());
  }

  /**
   * Get the main menu to add to a menu bar
   *
   * @return Menu items
   */
  public JMenu getConnectionMenu() {
    return _connectionMenu;
  }

  /**
   * Display the selected connection protocol in the output log panel.
   *
   * @param displayMode  Display the new mode as well?
   * @param addTimeStamp Should a time-stamp be added?
   */
  private void outputSelectedProtocol(boolean displayMode, boolean addTimeStamp) {
    // The protocol is read back from Settings, so the log shows the stored value. For example,
    // clicking Direct logs "Connection Mode: Direct" and then "Connection Protocol: n/a".
    Protocol protocol = Settings.getConnectionProtocol();

    String output = "";

    if (displayMode) {
      if (protocol == Protocol.DIRECT) {
        output = "Connection Mode: Direct";
      } else {
        output = "Connection Mode: Shared";
      }
      Logger.addLine(addTimeStamp, output);
    }

    switch (protocol) {
      case DIRECT:
        output = "Connection Protocol: n/a";
        break;
      case T0ORT1:
        output = "Connection Protocol: Card Default";
        break;
      case T0:
        output = "Connection Protocol: T=0";
        break;
      case T1:
        output = "Connection Protocol: T=1";
        break;
    }
    Logger.addLine(addTimeStamp, output);
  }

  /** Create the Connection menu */
  void buildMenu() {
    _connectionMenu = new JMenu("Connection");
    JMenu connectionModeMenu = new JMenu("Mode");
    JMenu connectionProtocolMenu = new JMenu("Protocol");
    _connectionModeShared = new JCheckBoxMenuItem("Shared");
    _connectionModeDirect = new JCheckBoxMenuItem("Direct");
    _connectionProtocolT0ORT1 = new JCheckBoxMenuItem("Card Default");
    _connectionProtocolT0 = new JCheckBoxMenuItem("T=0");
    _connectionProtocolT1 = new JCheckBoxMenuItem("T=1");

    // Direct and Card Default both use D as their mnemonic, but they sit in separate submenus.
    _connectionMenu.setMnemonic(KeyEvent.VK_O);
    connectionModeMenu.setMnemonic(KeyEvent.VK_M);
    connectionProtocolMenu.setMnemonic(KeyEvent.VK_P);
    _connectionModeDirect.setMnemonic(KeyEvent.VK_D);
    _connectionModeShared.setMnemonic(KeyEvent.VK_S);
    _connectionProtocolT0ORT1.setMnemonic(KeyEvent.VK_D);
    _connectionProtocolT0.setMnemonic(KeyEvent.VK_0);
    _connectionProtocolT1.setMnemonic(KeyEvent.VK_1);

    _connectionMenu.add(connectionModeMenu);
    connectionModeMenu.add(_connectionModeShared);
    connectionModeMenu.add(_connectionModeDirect);
    _connectionMenu.add(connectionProtocolMenu);
    connectionProtocolMenu.add(_connectionProtocolT0ORT1);
    connectionProtocolMenu.add(_connectionProtocolT0);
    connectionProtocolMenu.add(_connectionProtocolT1);

    // actionPerformed tells these five items apart by comparing the event source with these
    // fields, so any new item needs both a field and a branch there.
    _connectionModeShared.addActionListener(this);
    _connectionModeDirect.addActionListener(this);
    _connectionProtocolT0ORT1.addActionListener(this);
    _connectionProtocolT0.addActionListener(this);
    _connectionProtocolT1.addActionListener(this);

    // Update the protocol menus based on the current settings
    updateProtocolMenus();
  }

  /** Update the protocol menu based on the current settings. */
  private void updateProtocolMenus() {
    // All protocol items are enabled first so that leaving Direct makes them usable again. Only
    // the DIRECT case disables them.
    _connectionProtocolT0.setEnabled(true);
    _connectionProtocolT1.setEnabled(true);
    _connectionProtocolT0ORT1.setEnabled(true);

    // Each case sets all five checkboxes explicitly, so the plain checkboxes act like radio
    // groups: exactly one mode is checked, and at most one protocol, with none checked under
    // DIRECT.
    switch (Settings.getConnectionProtocol()) {
      case DIRECT:
        _connectionModeDirect.setSelected(true);
        _connectionModeShared.setSelected(false);
        _connectionProtocolT0.setSelected(false);
        _connectionProtocolT1.setSelected(false);
        _connectionProtocolT0ORT1.setSelected(false);

        _connectionProtocolT0.setEnabled(false);
        _connectionProtocolT1.setEnabled(false);
        _connectionProtocolT0ORT1.setEnabled(false);
        break;

      case T0ORT1:
        _connectionModeDirect.setSelected(false);
        _connectionModeShared.setSelected(true);
        _connectionProtocolT0.setSelected(false);
        _connectionProtocolT1.setSelected(false);
        _connectionProtocolT0ORT1.setSelected(true);
        break;

      case T0:
        _connectionModeDirect.setSelected(false);
        _connectionModeShared.setSelected(true);
        _connectionProtocolT0.setSelected(true);
        _connectionProtocolT1.setSelected(false);
        _connectionProtocolT0ORT1.setSelected(false);
        break;

      case T1:
        _connectionModeDirect.setSelected(false);
        _connectionModeShared.setSelected(true);
        _connectionProtocolT0.setSelected(false);
        _connectionProtocolT1.setSelected(true);
        _connectionProtocolT0ORT1.setSelected(false);
        break;
    }
  }
}
