package main;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Writes the lines of the output pane, and of the log file when that is on
 */
public class Logger
{
    /**
     * Sets the output pane, and opens the log file if output to file is on
     * @param outputTextArea The output pane
     */
    public static void initialise(JTextArea outputTextArea)
    {
        _outputTextArea = outputTextArea;
        if(Settings.getOutputToFile())
        {
            openLogFile();
        }
    }

    /**
     * Adds a line, time-stamped when Show timestamp is on
     */
    public static void addLine(String format, Object... args)
    {
        addLine(Settings.getOutputTimeStamp(), format, args);
    }

    public static void addLine(boolean addTimeStamp, String format, Object... args)
    {
        String line = args.length > 0 ? String.format(format, args) : format;
        if(addTimeStamp)
        {
            line = String.format("[%s] %s", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), line);
        }
        write(line);
    }

    public static void addNewLine()
    {
        write("");
    }

    /**
     * Brings the output pane up to date and shows its newest line
     */
    public static void refreshOutput()
    {
        SwingUtilities.invokeLater(() -> _outputTextArea.setCaretPosition(_outputTextArea.getDocument().getLength()));
    }

    public static void clearOutput()
    {
        SwingUtilities.invokeLater(() -> _outputTextArea.setText(""));
    }

    public static void setShowTimeStamp(boolean enabled)
    {
        Settings.setOutputTimeStamp(enabled);
    }

    /**
     * Starts or stops writing the lines to a log file
     */
    public static void setLogToFile(boolean enabled)
    {
        Settings.setOutputToFile(enabled);
        if(enabled)
        {
            openLogFile();
        }
        else
        {
            closeLogFile();
        }
    }

    /**
     * Opens the log folder with the desktop, or says where it is
     */
    public static void openLogFolder(JFrame parentFrame)
    {
        File logFolder = getLogFolder();
        logFolder.mkdirs();
        try
        {
            Desktop.getDesktop().open(logFolder);
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(parentFrame, String.format("The log files are in the folder:\n%s", logFolder),
                    "Log location", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static void terminate()
    {
        closeLogFile();
    }

    /**
     * The folder the log files are written to
     */
    private static File getLogFolder()
    {
        return new File(System.getProperty("user.home"), "ScriptTool" + File.separator + "logs");
    }

    private static synchronized void openLogFile()
    {
        if(_logFile == null)
        {
            File logFolder = getLogFolder();
            File logFile = new File(logFolder, String.format("ScriptTool_%s.log", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));
            try
            {
                logFolder.mkdirs();
                _logFile = new PrintWriter(new FileWriter(logFile, true), true);
            }
            catch(IOException e)
            {
                addLine(false, "Cannot open log file %s: %s", logFile, e.getMessage());
            }
        }
    }

    private static synchronized void closeLogFile()
    {
        if(_logFile != null)
        {
            _logFile.close();
            _logFile = null;
        }
    }

    private static synchronized void write(String line)
    {
        if(_logFile != null)
        {
            _logFile.println(line);
        }
        // The lines also come from the script runner's thread
        SwingUtilities.invokeLater(() -> {
            if(_outputTextArea != null)
            {
                _outputTextArea.append(line + "\n");
            }
        });
    }

    private static JTextArea _outputTextArea = null;

    private static PrintWriter _logFile = null;
}
