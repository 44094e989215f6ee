/*
 * Ties a Swing script editor to script execution, covering new, open, save, insert and validate
 * operations on the text pane. The frame title tracks the current file path. A document listener
 * tracks unsaved edits and is cleared after each new, load and save. Running a script passes the
 * pane's text to a ScriptRunner, which shares this handler's ScriptOptions and the
 * SmartCardHandler given at construction. Failures from file I/O, parsing and running are copied
 * into the inherited error state.
 */
package script;

import gui.ScriptDocumentListener;
import gui.ScriptEditPane;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import pcsc.SmartCardHandler;

public class ScriptHandler extends main.Error
{
    private JFrame _scriptParentFrame = null;
    private final ScriptEditPane _scriptTextPane;
    private final ScriptDocumentListener _scriptDocumentListener;
    /**
     * An empty path means the script has never been saved or loaded; scriptIsNew relies on this.
     */
    private String _currentScriptFilePath = "";
    
    private final ScriptOptions _scriptOptions = new ScriptOptions();

    private final Vector<ScriptLine> _scriptLines = new Vector<>();
    
    /**
     * Built with the same options object this handler owns, so both see the same option values.
     */
    final ScriptRunner _scriptRunner;
    
    /**
     * The parent frame may be null; title updates are then skipped.
     */
    public ScriptHandler(JFrame scriptParentFrame, ScriptEditPane scriptTextPane, SmartCardHandler smartCardHandler)
    {
        _scriptTextPane = scriptTextPane;
        if(scriptParentFrame != null)
        {
            _scriptParentFrame = scriptParentFrame;
        }
        // add document listener to script text contents
        _scriptDocumentListener = new ScriptDocumentListener(_scriptParentFrame, _scriptTextPane);
        _scriptTextPane.getDocument().addDocumentListener(_scriptDocumentListener);
        _scriptRunner = new ScriptRunner(smartCardHandler, _scriptOptions);
    }
    
    public boolean scriptHasChanges()
    {
        return _scriptDocumentListener.getDocumentChanged();
    }
    
    public boolean scriptIsNew()
    {
        return _currentScriptFilePath.equals("");
    }
    
    public void setScriptWordWrap(boolean enabled)
    {
        _scriptTextPane.setWordWrap(enabled);
    }

    public String getCurrentScriptFilePath()
    {
        return _currentScriptFilePath;
    }
    
    public void setCurrentScriptFilePath(String scriptFilePath)
    {
        _currentScriptFilePath = scriptFilePath;
    }
    
    /**
     * Builds a commented template for the chosen command and inserts it at the start of the
     * caret's line, which pushes the existing line down. Any command without a template leaves the
     * string empty, and nothing is inserted.
     */
    public void insertCommand(ScriptLine.ControlCommand command)
    {
        String commandString = "";
        switch(command)
        {
            case RESET:
                commandString = "// Reset Card using current active protocol\n" +
                        ".RESET\n";
                break;
            case CONNECTT0:
                commandString = "// Connect card using T=0 protocol\n" +
                        ".CONNECTT0\n";
                break;
            case CONNECTT1:
                commandString = "// Connect card using T=1 protocol\n" +
                        ".CONNECTT1\n";
                break;
            case CONNECTDEFAULT:
                commandString = "// Connect card using the card default protocol\n" +
                        ".CONNECTDEFAULT\n";
                break;
            case CONNECTDIRECT:
                commandString = "// Connect card using Direct mode\n" +
                        ".CONNECTDIRECT\n";
                break;
            case DISCONNECT:
                commandString = "// Disconnect card\n" +
                        ".DISCONNECT\n";
                break;
            case ITERATIONS:
                commandString = "// Number of script iterations (example: 1)\n" +
                        ".ITERATIONS: 1\n";
                break;
            case RUNINFINITE:
                commandString = "// Run script infinitely\n" +
                        ".RUNINFINITE\n";
                break;
            case WAITFORCARD:
                commandString = "// Wait for detected card before running script\n" +
                        ".WAITFORCARD\n";
                break;
            case COMMANDDELAY:
                commandString = "// Add a delay in milliseconds between commands (example: 10 ms)\n" +
                        ".COMMANDDELAY: 10\n";
                break;
            case SCRIPTRUNDELAY:
                commandString = "// Add a delay in milliseconds between script runs (example: 10 ms)\n" +
                        ".SCRIPTRUNDELAY: 10\n";
                break;
            case APDU:
                commandString = "// APDU command (Format <command> # [optional return bytes] <response> ; example here: generate random number)\n" +
                        "80 84 00 00 08 # [8] 90 00\n";
                break;
            case ESCAPE:
                commandString = "// ESCAPE command (Format .ESCAPE@<control code>:<command> # [optional return bytes] <response>\n" +
                        "// Example here: get firmware version through control code 3500)\n" +
                        ".ESCAPE@3500:FF 00 01 00 00 # [13] 90 00\n";
                break;
            default:
                break;
        }
        try 
        {
            if(!commandString.isEmpty())
            {
                int newLinePos = getCurrentLineStart();
                _scriptTextPane.getDocument().insertString(newLinePos, commandString, null);
            }
        } 
        catch(BadLocationException e)
        {
            setLastExceptionError(e)  ;
        }
    }
    
    public void newScript()
    {
        clearLastError();
        _scriptTextPane.setText("");
        _scriptTextPane.repaint();
        _scriptDocumentListener.clearDocumentChanged();
        setFrameTitle("");
        _currentScriptFilePath = "";
    }
    
    /**
     * JTextComponent.read installs a new document, so the change listener must be attached again
     * or edits after loading would go untracked. The changed flag is cleared only after loading,
     * so a freshly opened file counts as unmodified. On an IOException the path and title stay
     * unchanged.
     */
    public boolean readScript(String scriptFilePath)
    {
        boolean result = false;
        clearLastError();
        try(BufferedReader bufferedReader = new BufferedReader(new FileReader(scriptFilePath)))
        {
            _scriptTextPane.read(bufferedReader, "scriptTextPane");
            _scriptTextPane.getDocument().addDocumentListener(_scriptDocumentListener);
            _scriptTextPane.repaint();
            _scriptDocumentListener.clearDocumentChanged();
            setFrameTitle(scriptFilePath);
            _currentScriptFilePath = scriptFilePath;
            result = true;
        } 
        catch(IOException error) 
        {
            setLastExceptionError(error.toString());
        }
        return result;
    }
    
    /**
     * Parses with a fresh options object, so validation does not alter the runner's options. The
     * parser fills _scriptLines.
     */
    public boolean validateScript()
    {
        ScriptParser scriptParser = new ScriptParser(new ScriptOptions());
        boolean result = scriptParser.parseScript(_scriptTextPane.getText(), _scriptLines);
        if(!result)
        {
            setLastError(scriptParser.getLastError());
        }
        return result;
    }
    
    public boolean runScript(boolean waitForScriptRunEnd)
    {
        // The runner parses the text itself; waitForScriptRunEnd is passed on to control whether
        // the call waits for the run to finish.
        boolean result = _scriptRunner.runScript(_scriptTextPane.getText(), waitForScriptRunEnd);
        if(!result)
        {
            setLastError(_scriptRunner.getLastError(), false);
        }
        return result;
    }

    public void stopScript()
    {
        _scriptRunner.stopScript();
    }

    /**
     * Writes to the current path. The changed flag and the title are updated only when the write
     * succeeds.
     */
    public boolean saveScript()
    {
        boolean result = false;
        if(saveScriptToFile(_currentScriptFilePath, _scriptTextPane.getText()))
        {
            result = true;
            _scriptDocumentListener.clearDocumentChanged();
            setFrameTitle(_currentScriptFilePath);
        }
        return result;
    }

    public boolean isScriptRunning()
    {
        return _scriptRunner.isScriptRunning();
    }
    
    /**
     * Cuts the title just before "[", dropping the separating space, then appends the new file
     * name in brackets. For example, "Tool [a.txt]" with "b.txt" becomes "Tool [b.txt]". newScript
     * passes an empty path whose file name is empty, so only the base title remains.
     */
    private void setFrameTitle(String filePath)
    {
        if(_scriptParentFrame != null)
        {
            Path path = Paths.get(filePath);
            String fileName = path.getFileName().toString();

            String frameTitle = _scriptParentFrame.getTitle();
            if(frameTitle.contains("["))
            {
                frameTitle = frameTitle.substring(0, frameTitle.indexOf("[") -1);
            }

            if(!fileName.isEmpty())
            {
                frameTitle += " [" + fileName + "]";
            }
            _scriptParentFrame.setTitle(frameTitle);
        }
    }
    
    /**
     * An existing file is kept and its contents are overwritten by FileWriter; a missing one is
     * created first. Any exception turns the result to false.
     */
    private boolean saveScriptToFile(String filePath, String scriptContents)
    {
        boolean result;
        try
        {
            File file = new File(filePath);
            if((result = file.exists()) == false)
            {
                // create a new file
                result = file.createNewFile();
                if(!result)
                {
                    setLastError(main.Error.ERRORCODE.FILE_CANNOT_CREATE_FILE);
                }
            }
            if(result)
            {
                try(BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file)))
                {
                    bufferedWriter.write(scriptContents);
                }
            }
        }
        catch(Exception ex)
        {
            setLastExceptionError(ex);
            result = false;
        }
        return result;
    }
    
    /**
     * Each child of the root element is one line, with an exclusive end offset. For "ab\ncd" with
     * the caret at 4, the second line spans [3,6), so 3 is returned. If no line contains the
     * caret, the caret position itself is returned.
     */
    public int getCurrentLineStart()
    {
        Element section = _scriptTextPane.getDocument().getDefaultRootElement();
        int paraCount = section.getElementCount();
        int position = _scriptTextPane.getCaret().getDot();
        for(int ix = 0; ix < paraCount; ix++) 
        {
            Element element = section.getElement(ix);
            int rangeStart = element.getStartOffset();
            int rangeEnd = element.getEndOffset();
            if(position >= rangeStart && position < rangeEnd) 
            {
                position = rangeStart;
                break;
            }
        }
        return position;
    }
}
