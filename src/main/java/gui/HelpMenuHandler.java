package gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import main.Helper;

/** Handles the Help menu UI */
class HelpMenuHandler implements ActionListener, HyperlinkListener, MouseListener {
  private final JFrame _parentFrame;

  private JMenu _helpMenu;
  private JMenuItem _showMenu;
  private JMenuItem _aboutMenu;

  private JEditorPane _editorPane;
  private JLabel _hyperlink;

  /**
   * Public constructor
   *
   * @param parentFrame Parent frame for the UI (for modal purpose)
   */
  public HelpMenuHandler(JFrame parentFrame) {
    _parentFrame = parentFrame;

    buildMenu();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    if (source.equals(_showMenu)) {
      showHelp();
    } else if (source.equals(_aboutMenu)) {
      showAbout();
    }
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only clicks are handled. ENTERED and EXITED hover events arrive here too and are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      String reference = e.getDescription();

      if (reference != null) {
        if (reference.startsWith("#")) {
          // Scroll to reference

          reference = reference.substring(1);
          _editorPane.scrollToReference(reference);
        } else if (reference.startsWith("http")) {
          // Open URL in web-browser
          try {
            // Invalid URI syntax, a missing desktop or a failed browser launch all end in the
            // warning below.
            Desktop.getDesktop().browse(new URI(reference));
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                _parentFrame,
                String.format(
                    "Cannot open link [%s].\nPlease open with an external web-browser.",
                    reference),
                "Warning",
                JOptionPane.WARNING_MESSAGE);
          }
        }
      }
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    showHelpExternally();
  }

  @Override
  public void mousePressed(MouseEvent e) {}

  @Override
  public void mouseReleased(MouseEvent e) {}

  @Override
  public void mouseEntered(MouseEvent e) {
    // Shows the label as a link only while the pointer is over it, imitating a hover style.
    _hyperlink.setText("<html><a href=''><i>Open in Browser</i></a></html>");
  }

  @Override
  public void mouseExited(MouseEvent e) {
    _hyperlink.setText("<html><i>Open in Browser</i></html>");
  }

  /**
   * Get the main menu to add to a menu bar
   *
   * @return Menu items
   */
  public JMenu getHelpMenu() {
    return _helpMenu;
  }

  /** Create the Help menu */
  private void buildMenu() {
    _helpMenu = new JMenu("Help");
    _showMenu = new JMenuItem("Help");
    _aboutMenu = new JMenuItem("About");

    _helpMenu.setMnemonic(KeyEvent.VK_H);
    _showMenu.setMnemonic(KeyEvent.VK_E);
    _aboutMenu.setMnemonic(KeyEvent.VK_A);

    _helpMenu.add(_showMenu);
    _helpMenu.add(_aboutMenu);

    _showMenu.addActionListener(this);
    _aboutMenu.addActionListener(this);
  }

  /** Display the standard "About" UI information. */
  private void showAbout() {
    Toolkit kit = Toolkit.getDefaultToolkit();
    URL url = getClass().getClassLoader().getResource("logo_teal-02-noalpha-128.png");
    ImageIcon icon = new ImageIcon(kit.createImage(url));
    int currentYear = LocalDate.now().getYear();

    JPanel panelAbout = new JPanel();
    panelAbout.setLayout(new BoxLayout(panelAbout, BoxLayout.Y_AXIS));
    panelAbout.setMinimumSize(new Dimension(400, 150));

    // Get the text before " [" to avoid having any build information displayed
    String appTitle = _parentFrame.getTitle();
    // A title that begins with " [" (index 0) is left as is, so the About text is never empty. For
    // example, "Tool [build 7]" becomes "Tool".
    if (appTitle.indexOf(" [") > 0) {
      appTitle = appTitle.substring(0, appTitle.indexOf(" ["));
    }

    JLabel labelCompany = new JLabel(appTitle);
    labelCompany.setBounds(0, 0, 400, 32);
    labelCompany.setFont(new Font("Consolas", Font.BOLD, 13));

    JLabel labelNotice = new JLabel("\"Where scripts come to life...\"");
    labelNotice.setBounds(0, 32, 400, 32);
    labelNotice.setFont(new Font("Consolas", Font.ITALIC, 13));

    JLabel labelCopyright;
    // Shows a single year until the current year passes the first one, then a range ending at the
    // current year.
    if (currentYear <= 2019) {
      labelCopyright = new JLabel("© 2019, Brightfield Corp");
    } else {
      labelCopyright =
          new JLabel(String.format("© 2019-%d, Brightfield Corp", currentYear));
    }
    labelCopyright.setBounds(0, 64, 400, 32);
    labelCopyright.setFont(new Font("Consolas", Font.PLAIN, 13));

    panelAbout.add(labelCompany);
    panelAbout.add(Box.createRigidArea(new Dimension(0, 5)));
    panelAbout.add(labelNotice);
    panelAbout.add(Box.createRigidArea(new Dimension(0, 75)));
    panelAbout.add(labelCopyright);

    JOptionPane.showMessageDialog(
        _parentFrame,
        panelAbout,
        "About Brightfield Script Tool",
        JOptionPane.PLAIN_MESSAGE,
        icon);
  }

  /**
   * Display the help UI to the user.
   *
   * <p>The help UI will be an HTML pane that can handle links and show any pictures attached to
   * the help file. If there is an issue reading the help file, it will show a message referring to
   * the readme.txt file instead.
   */
  private void showHelp() {
    final JPanel panel = new JPanel();
    // A new pane is created on each open, and the field always points to the latest one for anchor
    // scrolling in hyperlinkUpdate.
    _editorPane = new JEditorPane();
    ClassLoader loader = getClass().getClassLoader();
    // A missing resource gives a null URL, which is handled below with the same fallback text as a
    // read failure.
    URL url = loader.getResource("ABCScriptToolHelp.htm");

    panel.setLayout(new BorderLayout());
    _editorPane.setEditable(false);
    _editorPane.setContentType("text/html");
    _editorPane.addHyperlinkListener(this);

    try {
      if (url != null) {
        _editorPane.setPage(url);
      } else {
        // Open help file didn't exist, display generic message
        _editorPane.setText(
            "<html>Cannot open help file.<br>Please use the included "
                + "readme.txt for help</html>");
      }
    } catch (IOException e) {
      // If help file could not be opened, show simple message instead
      _editorPane.setText(
          "<html>Cannot open help file.<br>Please use the included "
              + "readme.txt for help</html>");
    }

    // Add the editor to a scrollable pane with a preferred default size
    JScrollPane jScrollPane = new JScrollPane(_editorPane);
    jScrollPane.setPreferredSize(new Dimension(800, 600));

    // Create a label to handle in-browser help
    _hyperlink = new JLabel("<html><i>Open in Browser</i></html>");
    _hyperlink.addMouseListener(this);

    // Place the scroll-able panel and the hyper-link in the default panel
    panel.add(jScrollPane, BorderLayout.CENTER);
    panel.add(_hyperlink, BorderLayout.SOUTH);

    // Create an option pane and show it
    JOptionPane optionPane = new JOptionPane(panel);
    optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);

    // The dialog from createDialog is modal, so setVisible below blocks until it is closed.
    JDialog helpDialog = optionPane.createDialog(_parentFrame, "Brightfield Script Tool Help");
    helpDialog.setResizable(true);
    // A null reference centres the dialog on the screen, not on the parent frame.
    helpDialog.setLocationRelativeTo(null);
    helpDialog.setVisible(true);
  }

  /**
   * Display the HTML help file in the default web-browser.
   *
   * <p>This will first extract the help file (HTML and picture) to the defined temporary folder and
   * then open the HTML file in the operating system default web-browser.
   */
  private void showHelpExternally() {
    // Both checks must pass before getDesktop is used for browsing, because getDesktop throws
    // where the desktop is unsupported.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      try {
        // Get the image attached to the help file (for later use).
        // (If it is not there when loading the help file, it will lose its image).
        File helpJpgFile = Helper.saveResourceAsFile("ABCScriptTool.jpg");
        File helpFile = Helper.saveResourceAsFile("ABCScriptToolHelp.htm");

        // The browser is opened only when both files were written. A null from either shows the
        // temp-folder message.
        if (helpJpgFile != null && helpFile != null) {
          // Send the HTML file to the default web-browser
          Desktop.getDesktop().browse(helpFile.toURI());
        } else {
          JOptionPane.showMessageDialog(
              _parentFrame,
              "Could not open help file in browser (problem accessing temp folder)",
              "Oops",
              JOptionPane.INFORMATION_MESSAGE);
        }
      } catch (IOException e) {
        JOptionPane.showMessageDialog(
            _parentFrame,
            "Could not open help file in browser (problem accessing temp folder)",
            "Oops",
            JOptionPane.INFORMATION_MESSAGE);
      }
    } else {
      JOptionPane.showMessageDialog(
          _parentFrame,
          "Could not open help file in browser (OS does not support this action)",
          "Oops",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }
}
