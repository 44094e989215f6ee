/*
 * Builds and shows the application's main window: a vertical split with an editable script pane
 * above and a read-only log area below, plus a menu bar, icons and a title read from a jar
 * manifest. Show wires the parts in a fixed order. The frame exists before anything that uses it,
 * and the logger is bound to the output area before anything is logged. The script handler exists
 * before the menu handlers that take it. One smart card handler instance is shared by the script
 * handler and the reader and connection menus, and closing the window is routed to the file menu's
 * exit handler.
 */
package gui;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import main.Logger;
import main.Settings;

import pcsc.SmartCardHandler;

import script.ScriptHandler;

public class MainWindow {
    
	/**
	 * Show the main window
	 */
    public void Show() {

        // The frame is created first because the script handler, icons, menu and close listener
        // all take or use it; the title comes from the manifest lookup below.
        _frame = new JFrame(getApplicationTitle());
        ScriptEditPane scriptTextPane = new ScriptEditPane();

        JTextArea outputTextArea = new JTextArea();

        JScrollPane topScrollPane = new JScrollPane(scriptTextPane);
        JScrollPane bottomScrollPane = new JScrollPane(outputTextArea);
        // The line-number view wraps the edit pane and is installed below as the top scroll pane's
        // row header rather than added to the split pane.
        TextLineNumber scriptPane = new TextLineNumber(scriptTextPane);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topScrollPane, bottomScrollPane);

        // The edit pane uses this scroll pane to centre its watermark in the visible part of the
        // viewport instead of across its whole parent.
        scriptTextPane.setScrollPane(topScrollPane);
        
        // Must run before buildMenu, which passes _scriptHandler to the file and script menu
        // handlers; if built later they would receive null.
        _scriptHandler = new ScriptHandler(_frame, scriptTextPane, _smartCardHandler);
        
        // The logger is bound to the output area before the first addLine here and before
        // outputSettings and the reader menu write their lines.
        Logger.initialise(outputTextArea);
        Logger.addLine(false, "--- Program Start: %s ---", new Date());

        setIcons();

        outputSettings();

        buildMenu();

        // Puts the divider 400 pixels from the top, so in the 720-pixel-high frame the script area
        // gets most of the height.
        splitPane.setDividerLocation(400);

        scriptPane.setUpdateFont(true);
        scriptTextPane.setFont(new Font("Consolas", Font.PLAIN, 14));
        scriptTextPane.setWordWrap(Settings.getScriptWordWrap());

        outputTextArea.setFont(new Font("Consolas", Font.PLAIN, 14));
        outputTextArea.setEditable(false);

        topScrollPane.setRowHeaderView(scriptPane);

        // The frame does not close itself; the window listener below hands the close request to
        // the file menu handler's exit routine instead.
        _frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        _frame.setSize(960, 720);
        _frame.add(splitPane);
        _frame.setLocationRelativeTo(null);
        _frame.setVisible(true);
        
        Logger.refreshOutput();
        
        // Attach the window listener
        _frame.addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosing(WindowEvent windowEvent) {
        	    // _fileMenuHandler is set in buildMenu, which has already run by the time this
        	    // listener is attached.
        	    _fileMenuHandler.onExit();
            }
        });
    }
    

	/**
	 * Output selected settings to the log
	 */
	private void outputSettings() {
    	
		// Reads the settings once and writes a summary block to the log at startup.
		boolean scriptIterationInfinite = Settings.getScriptIterationsInfinite();
		boolean scriptConnectEachIteration = Settings.getScriptConnectEachIteration();
		boolean scriptWaitForCard = Settings.getScriptWaitForCard();
		
		boolean outputToFile = Settings.getOutputToFile();
		boolean outputTimeStamp = Settings.getOutputTimeStamp();
		
    	SmartCardHandler.Protocol protocol = Settings.getConnectionProtocol();
    	Logger.addLine(false, "Settings:");
    	// Only DIRECT is reported as Direct mode; every other protocol value is reported as
    	// Shared.
    	Logger.addLine(false, "- Connection Mode: %s", protocol == SmartCardHandler.Protocol.DIRECT ? "Direct" : "Shared");
    	
    	// T0ORT1 is logged as the card's default protocol; a value not listed falls to default and
    	// writes no protocol line.
    	switch (protocol) {
			case DIRECT: Logger.addLine(false, "- Connection Protocol: " + " = n/a"); break;
			case T0ORT1: Logger.addLine(false, "- Connection Protocol: " + "Card Default"); break;
			case T0: Logger.addLine(false, "- Connection Protocol: " + "T=0"); break;
			case T1: Logger.addLine(false, "- Connection Protocol: " + "T=1"); break;
			default: break; 
    	}
    	
    	if(scriptIterationInfinite) {
    		Logger.addLine(false, "- Script Run iterations: infinite");
    	}
    	else {
        	Logger.addLine(false, "- Script Run iterations: %d", Settings.getScriptIterations());
    	}

        Logger.addLine(false, "- Delay between commands: %d ms", Settings.getScriptCommandDelay());
        Logger.addLine(false, "- Delay between script runs: %d ms", Settings.getScriptIterationDelay());
    	
        Logger.addLine(false, "- Connect / disconnect each iteration: %s", scriptConnectEachIteration ? "yes" : "no");
        Logger.addLine(false, "- Wait for card before run: %s", scriptWaitForCard ? "yes" : "no");
        Logger.addLine(false, "- Output to file: %s", outputToFile ? "yes" : "no");
        Logger.addLine(false, "- Show timestamp: %s", outputTimeStamp ? "yes" : "no");
    }


	/**
	 * Build the top window menu 
	 */
	private void buildMenu() {
    	
    	JMenuBar mainMenuBar = new JMenuBar();

    	// Kept in a field, unlike the other handlers, because the window-closing listener calls
    	// its onExit.
    	_fileMenuHandler = new FileMenuHandler(_frame, _scriptHandler);
    	ReaderMenuHandler readerMenuHandler = new ReaderMenuHandler(_smartCardHandler);
    	ConnectionMenuHandler connectionMenuHandler = new ConnectionMenuHandler(_smartCardHandler);
    	ScriptMenuHandler scriptMenuHandler = new ScriptMenuHandler(_frame, _scriptHandler);
    	OutputMenuHandler outputMenuHandler = new OutputMenuHandler(_frame);
    	HelpMenuHandler helpMenuHandler = new HelpMenuHandler(_frame);

    	// Menus appear left to right in the order they are added here.
    	mainMenuBar.add(_fileMenuHandler.getFileMenu());
    	mainMenuBar.add(readerMenuHandler.getReaderMenu());
    	mainMenuBar.add(connectionMenuHandler.getConnectionMenu());
    	mainMenuBar.add(scriptMenuHandler.getScriptMenu());
    	mainMenuBar.add(outputMenuHandler.getOutputMenu());
    	mainMenuBar.add(helpMenuHandler.getHelpMenu());

    	_frame.setJMenuBar(mainMenuBar); 	
    }


    /**
     * Load and set the icons
     */
    private void setIcons() {

    	Toolkit kit = Toolkit.getDefaultToolkit();
    	
    	List<Image> iconList = new ArrayList<Image>();

    	// The same logo at 128, 64, 32 and 16 pixels is loaded from the class path so the platform
    	// can pick the size it needs for each place it shows the icon.
    	URL url = getClass().getClassLoader().getResource("logo_teal-02-noalpha-128.png");
        iconList.add(kit.createImage(url));

    	url = getClass().getClassLoader().getResource("logo_teal-02-noalpha-64.png");
    	iconList.add(kit.createImage(url));

    	url = getClass().getClassLoader().getResource("logo_teal-02-noalpha-32.png");
    	iconList.add(kit.createImage(url));

    	url = getClass().getClassLoader().getResource("logo_teal-02-noalpha-16.png");
    	iconList.add(kit.createImage(url));

    	_frame.setIconImages(iconList);
    }


    /**
     * Gets the application title and version from the manifest
     */
    private String getApplicationTitle() {

        String applicationTitle = null;
        String applicationVersion = null;

        try {
            // Every manifest visible to the class loader is scanned, since the class path can hold
            // many jars, each with its own.
            Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                Manifest manifest;
                // try-with-resources closes each manifest stream even when parsing throws.
                try (InputStream manifestStream = resources.nextElement().openStream()) {
                    manifest = new Manifest(manifestStream);
                }
                // Check that this is your manifest
                Attributes attributes = manifest.getAttributes("abc/scripttool/");
                if (attributes != null) {
                    applicationTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                    applicationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    break;
                }
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Title and version are replaced separately, so a manifest with a version but no title
        // still keeps its version.
        if(applicationTitle == null || applicationTitle.isEmpty()) {
        	applicationTitle = "Acme Script Tool";
        }

        if(applicationVersion == null || applicationVersion.isEmpty()) {
        	applicationVersion = "1.0.1";
        }
        
        // For example, title T and version 2.3 give "T v2.3".
        return applicationTitle + " v" + applicationVersion;
    }


    /**
     * Single card handler passed to the script handler and the reader and connection menus, so all
     * three act on the same instance.
     */
    private final SmartCardHandler _smartCardHandler = new SmartCardHandler();
    private ScriptHandler _scriptHandler = null;

    private JFrame _frame;
    
    private FileMenuHandler _fileMenuHandler;

}
