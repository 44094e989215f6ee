package script;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Error;

/**
 * Parses script text lines.
 */
class ScriptParser extends Error
{
	/**
     * Class constructor.
     *
	 * @param scriptOptions Provides access to the script options structure.
     */
	public ScriptParser(ScriptOptions scriptOptions)
	{
		this._scriptOptions = scriptOptions;
	}
	
	/**
     * Parses a script text and converts its lines into a list of script objects.
     *
     * @param script Script text to be interpreted.
	 * @param scriptLines Vector containing the translated script lines.
     *
     * @return <b>true</b> if the parsing operation succeeded,
	 *		   <b>false</b> otherwise.
     */
	public boolean parseScript(String script, Vector<ScriptLine> scriptLines)
	{
		boolean result = false;
		// Both "\n" and "\r\n" line endings are accepted.
		String[] scriptTextLines = script.split("\\r?\\n");
		
		if (scriptLines == null)
		{
			this.setLastError(Error.ERRORCODE.INVALID_NULL_PARAMETER);
		} // if
		else if (script.isEmpty() == true)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_EMPTY, "Script is empty, nothing to validate...");
		} // if
		else
		{
			// Accepted lines are appended straight into the caller's vector.
			this._scriptLines = scriptLines;
			
			try
			{
				int ix = 0;
				
				// The caller's vector is emptied so it holds only the lines from this run.
				this._scriptLines.clear();
				
				for (String scriptTextLine : scriptTextLines)
				{
					// Incremented before parsing, so line numbers start at 1 and count skipped
					// blank and comment lines too.
					ix++;
					result = this.parseScriptLine(ix, scriptTextLine);
					
					// Parsing stops at the first invalid line. The vector then keeps the lines
					// accepted before it.
					if (result == false)
					{
						break;
					} // if
				} // for
			} // try
			catch (Exception ex)
			{
				// Exceptions raised while building lines, e.g. by parseInt, are reported as a
				// failed parse instead of propagating.
				result = false;
				this.setLastExceptionError(ex);
			} // catch
		} // else
		
		return (result);
	}
	
	/**
     * Parses a script line and converts it into a valid script object.
     *
	 * @param lineNumber Line number of the script being parsed.
     * @param scriptLine Script line text to be parsed.
     *
     * @return True if the parsing operation returned no errors,
	 *		   false otherwise.
     */
	private boolean parseScriptLine(int lineNumber, String scriptLine)
	{
		boolean result = false;
		// All whitespace is removed before any check, so "00 A4 04 00 # 90 00" becomes
		// "00A40400#9000". No pattern below ever sees spaces.
		String strippedLine = scriptLine.replaceAll("\\s+", "");
		
		// Cleared per line so that after a failure the last error belongs only to the failing
		// line.
		this.clearLastError();
		
		// Skipping is tested first. So a line starting with '#' is a comment, while a '#' later in
		// the line separates an APDU from its response.
		if (this.scriptLineToBeSkipped(strippedLine) == true)
		{
			result = true;
		} // if
		else if (this.scriptLineValid(lineNumber, strippedLine) == true)
		{
			result = true;
			this.addScriptLine(lineNumber, strippedLine);
		} // else if
			
		return (result);
	}
	
	/**
     * Verifies if a script line can/must be skipped.
     *
     * @param strippedLine Script line text to be checked.
     *
     * @return true if the line is empty or a comment and must be skipped,
	 *		   false otherwise.
     */
	private boolean scriptLineToBeSkipped(String strippedLine)
	{
		boolean skip = false;
		
		if (strippedLine.isEmpty() == true)
		{
			skip = true;
		} // if
		else if (strippedLine.startsWith("//") == true)
		{
			skip = true;
		} // else if
		else if (strippedLine.startsWith("#") == true)
		{
			skip = true;
		} // else if
		
		return (skip);
	}
	
	/**
     * Validates a script line.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param strippedLine Script line text to be parsed.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean scriptLineValid(int lineNumber, String strippedLine)
	{
		boolean result;
		
		if (strippedLine.startsWith(".") == true)
		{
			result = this.isValidControlCommand(lineNumber, strippedLine);
		} // if
		else
		{
			result = this.isValidApduCommand(lineNumber, strippedLine);
		} // else
		
		return (result);
	}
	
	/**
     * Validates a control command line.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param strippedLine Script line text to be parsed.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidControlCommand(int lineNumber, String strippedLine)
	{
		boolean result = false;
		int tempEnd = strippedLine.indexOf(':');
		int tempAt = strippedLine.indexOf('@');
		boolean commandFound = false;
		
		// A '@' before the ':' also ends the name, so ".ESCAPE@12:00A4#9000" yields "ESCAPE". The
		// check is tempAt > 0 because position 0 always holds the leading '.'.
		if ((tempAt > 0) && (tempAt < tempEnd))
		{
			tempEnd = tempAt;
		} // if
			
		String tempLine;
		// Without a ':' indexOf gives -1, so the whole rest is the name, e.g. ".DISCONNECT" gives
		// "DISCONNECT".
		if (tempEnd > 0)
		{
			tempLine = strippedLine.substring(1, tempEnd);
		} // if
		else
		{
			tempLine = strippedLine.substring(1);
		} // else
		
		for (ScriptLine.ControlCommand command : ScriptLine.ControlCommand.values())
		{
			// The name must equal the constant exactly, and case matters.
			if (tempLine.equals(command.name()) == true)
			{
				commandFound = true;
				
				if (command == ScriptLine.ControlCommand.ITERATIONS)
				{
					result = this.isValidIterationsCommand(lineNumber, strippedLine);
				} // if
				else if (command == ScriptLine.ControlCommand.SCRIPTRUNDELAY)
				{
					result = this.isValidValueCommand(lineNumber, strippedLine);
				} // else if
				else if (command == ScriptLine.ControlCommand.COMMANDDELAY)
				{
					result = this.isValidValueCommand(lineNumber, strippedLine);
				} // else if
				else if (command == ScriptLine.ControlCommand.ESCAPE)
				{
					result = this.isValidEscapeCommand(lineNumber, strippedLine);
				} // else if
				else
				{
					result = this.isValidCommand(lineNumber, strippedLine);
				} // else
				
				break;
			} // if
		} // for

		if (commandFound == false)
		{
			// The result stays false here, so an unknown name fails the whole script.
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_COMMAND, "Line %d: Unrecognized command found", lineNumber);
		} // if
					
		return (result);
	}
	
	/**
     * Validates a generic command.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param command Control command to be validated.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidCommand(int lineNumber, String command)
	{
		// The whole line must match, so a recognised name followed by extra text is rejected, e.g.
		// ".DISCONNECT:5".
		Matcher commandMatcher = _commandPattern.matcher(command);
		boolean result = commandMatcher.matches();
		
		if (result == false)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_COMMAND, "Line %d: Invalid command found", lineNumber);
		} // if

		return (result);
	}
	
	/**
     * Validates an ITERATIONS command.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param command Control command to be validated.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidIterationsCommand(int lineNumber, String command)
	{
		Matcher iterationsCommandMatcher = _iterationsCommandPattern.matcher(command);
		// The count must be 1 to 999999 with no leading zero.
		boolean result = iterationsCommandMatcher.matches();
		
		if (result == false)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_COMMAND, "Line %d: Invalid ITERATIONS command (1-999999)", lineNumber);
		} // if

		return (result);
	}
	
	/**
     * Validates a value type command.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param command Control command to be validated.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidValueCommand(int lineNumber, String command)
	{
		Matcher valueCommandMatcher = _valueCommandPattern.matcher(command);
		// The value may be 0 and may have leading zeros, e.g. ".COMMANDDELAY:007".
		boolean result = valueCommandMatcher.matches();
		
		if (result == false)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_COMMAND, "Line %d: Invalid SCRIPTRUNDELAY command (0-999999)", lineNumber);
		} // if

		return (result);
	}
	
	/**
     * Validates an ESCAPE command.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param command Command string to be validated.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidEscapeCommand(int lineNumber, String command)
	{
		Matcher escapeCommandMatcher = _escapePattern.matcher(command);
		boolean result = escapeCommandMatcher.matches();
		
		if (result == false)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_COMMAND, "Line %d: Invalid syntax in ESCAPE command", lineNumber);
		} // if

		return (result);
	}
	
	/**
     * Validates an APDU command line.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param strippedLine Script line text to be validated.
     *
     * @return true if the parsing operation succeeded,
	 *		   false otherwise.
     */
	private boolean isValidApduCommand(int lineNumber, String strippedLine)
	{
		boolean result = false;
		// Expects hex byte pairs, '#', an optional "[n]" with n not starting with 0, then the
		// expected response bytes, e.g. "00A40400#[2]9000".
		Matcher matcher = _apduPattern.matcher(strippedLine);
		
		if (matcher.matches() == false)
		{
			this.setLastError(Error.ERRORCODE.SCRIPT_LINE_INVALID_SYNTAX, "Line %d: Invalid syntax in APDU command", lineNumber);
		} // if
		else
		{
			result = true;
		} // else
		
		return (result);
	}
	
	/**
     * Adds a parsed script line to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param strippedLine Script line text to be added to the list.
     */
    private void addScriptLine(int lineNumber, String strippedLine)
    {
		if (strippedLine.startsWith(".") == true)
		{
			this.addControlCommand(lineNumber, strippedLine);
		} // if
		else
		{
			this.addApduCommand(lineNumber, strippedLine);
		} // else
    }
    
	/**
     * Adds a parsed APDU command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param strippedLine APDU command line to be added to the list.
     */
    private void addApduCommand(int lineNumber, String strippedLine)
	{
		this.addEscapeOrApduCommand(lineNumber, -1, strippedLine);
	}
    
	/**
     * Adds a parsed ESCAPE or APDU command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
	 * @param escapeControlCode Escape control code. Set to a negative value
	 *		  if not to be used.
     * @param strippedLine Escape or APDU command line to be added to the list.
     */
	private void addEscapeOrApduCommand(int lineNumber, int escapeControlCode, String strippedLine)
	{
		// Validation has already required a '#', so the split with limit 2 always yields two
		// parts. Only the first '#' separates command from response.
		String[] lineParts = strippedLine.split("#", 2);
		String apduString = lineParts[0];
		String responseString = lineParts[1];
		
		if (responseString.contains("[") == true)
		{
			// An optional "[n]" prefix is parsed and removed from the response, e.g. "[12]9000"
			// gives 12 expected bytes and "9000".
			int startPos = responseString.indexOf('[');
			int endPos = responseString.indexOf(']', startPos);
			String expectedResponseBytesString = responseString.substring(startPos + 1, endPos);
			int expectedResponseBytes = Integer.parseInt(expectedResponseBytesString);
			
			responseString = responseString.substring(endPos + 1);
			
			// A negative code marks a plain APDU. Escape codes passed the pattern as 1 to 5
			// digits, so they are never negative.
			if (escapeControlCode >= 0)
			{
				_scriptLines.add(new ScriptLine(lineNumber, escapeControlCode, apduString, responseString, expectedResponseBytes));
			} // if
			else
			{
				_scriptLines.add(new ScriptLine(lineNumber, apduString, responseString, expectedResponseBytes));
			} // else
		} // if
		else
		{
			if (escapeControlCode >= 0)
			{
				_scriptLines.add(new ScriptLine(lineNumber, escapeControlCode, apduString, responseString));
			} // if
			else
			{
				_scriptLines.add(new ScriptLine(lineNumber, apduString, responseString));
			} // else
		} // else
	}
	
	/**
     * Adds a parsed control command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param strippedLine control command line to be added to the list.
     */
	private void addControlCommand(int lineNumber, String strippedLine)
	{
		// Commands are matched with contains() rather than equals(), so the first constant in
		// declaration order whose name appears anywhere in the remainder is chosen. Reordering the
		// enum matters if one constant's name occurs inside another's.
		String tempLine = strippedLine.substring(1);
		
		for (ScriptLine.ControlCommand command : ScriptLine.ControlCommand.values())
		{
			if (tempLine.contains(command.name()) == true)
			{
				if (command == ScriptLine.ControlCommand.ITERATIONS)
				{
					this.addIterationsCommand(lineNumber, tempLine);
				} // if
				else if (command == ScriptLine.ControlCommand.COMMANDDELAY)
				{
					this.addCommandDelayCommand(lineNumber, tempLine);
				} // else if
				else if (command == ScriptLine.ControlCommand.SCRIPTRUNDELAY)
				{
					this.addScriptRunDelayCommand(lineNumber, tempLine);
				} // else if
				else if (command == ScriptLine.ControlCommand.ESCAPE)
				{
					this.addEscapeCommand(lineNumber, tempLine);
				} // else if
				else
				{
					this.addOtherCommand(lineNumber, command);
				} // else
				
				break;
			} // if
		} // for
    }
	
	/**
     * Adds a parsed iterations command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param command Command line to be added to the list.
     */
	private void addIterationsCommand(int lineNumber, String command)
    {
		// The pattern allowed at most six digits starting with 1-9, so parseInt stays within 1 to
		// 999999.
		String iterationsString = command.substring(command.indexOf(':') + 1);

		this._scriptOptions.setIterations(Integer.parseInt(iterationsString));
		// An explicit count cancels run-infinite. Of ITERATIONS and RUNINFINITE, whichever appears
		// later in the script decides.
		this._scriptOptions.setRunInfinite(false);
		
		_scriptLines.add(new ScriptLine(lineNumber, ScriptLine.ControlCommand.ITERATIONS));
    }

	/**
     * Adds a parsed command delay command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param command Command line to be added to the list.
     */
	private void addCommandDelayCommand(int lineNumber, String command)
    {
		String commandDelayString = command.substring(command.indexOf(':') + 1);

		this._scriptOptions.setDelayBetweenCommands(Integer.parseInt(commandDelayString));
		
		_scriptLines.add(new ScriptLine(lineNumber, ScriptLine.ControlCommand.COMMANDDELAY));
	}
	
	/**
     * Adds a parsed script run delay command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param command Command line to be added to the list.
     */
	private void addScriptRunDelayCommand(int lineNumber, String command)
	{
		String scriptRunDelayCommandString = command.substring(command.indexOf(':') + 1);

		this._scriptOptions.setDelayBetweenIterations(Integer.parseInt(scriptRunDelayCommandString));

		_scriptLines.add(new ScriptLine(lineNumber, ScriptLine.ControlCommand.SCRIPTRUNDELAY));
	}
	
	/**
     * Adds a parsed escape command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param strippedLine Command line to be added to the list.
     */
	private void addEscapeCommand(int lineNumber, String strippedLine)
	{
		// The control code lies between '@' and the first ':', e.g. "ESCAPE@12:00A4#9000" gives 12
		// and "00A4#9000". The input here no longer has the leading '.'.
		String controlCodeString = strippedLine.substring(strippedLine.indexOf('@') + 1, strippedLine.indexOf(':'));
		String commandString = strippedLine.substring(strippedLine.indexOf(':') + 1);
		
		this.addEscapeOrApduCommand(lineNumber, Integer.parseInt(controlCodeString), commandString);
	}
	
	/**
     * Adds a parsed control command to the script object list.
     *
     * @param lineNumber Line number of the script being parsed.
     * @param command Command line to be added to the list.
     */
	private void addOtherCommand(int lineNumber, ScriptLine.ControlCommand command)
    {
		// The line is recorded for every command, including those that set no option below.
		this._scriptLines.add(new ScriptLine(lineNumber, command));
		
		switch (command)
		{
			case CONNECTDIRECT:
				// Falls through on purpose: a direct connect also counts as a connect command.
				this._scriptOptions.setWaitForCard(false);
				// falls through

			case CONNECTDEFAULT:
			case CONNECTT0:
			case CONNECTT1:
				this._scriptOptions.setHasConnectCommand(true);
				// Any connect command in the script means the connection is not reopened for each
				// iteration.
				this._scriptOptions.setConnectEachIteration(false);
				break;

			case WAITFORCARD:
				this._scriptOptions.setWaitForCard(true);
				break;
					
			case RUNINFINITE:
				this._scriptOptions.setRunInfinite(true);
				break;

			case DISCONNECT:
				this._scriptOptions.setHasDisconnectCommand(true);
				break;
		} // switch
	}
	
	/**
	 * Vector to hold the script lines.
	 */
	private Vector<ScriptLine> _scriptLines = null;
	
	/**
	 * Provides access to the script options structure.
	 */
	private final ScriptOptions _scriptOptions;
	
	/**
	 * Pattern to parse a line containing an APDU command.
	 */
	private static final Pattern _apduPattern = Pattern.compile("(([0-9A-Fa-f]{2})+)[#]([\\[][1-9]([0-9]+)?[]])?(([0-9A-Fa-f]{2})+)");
	
	/**
	 * Pattern to parse a line containing a command.
	 */
	private static final Pattern _commandPattern = Pattern.compile("[.][A-Z]+([0-1]?)");
	
	/**
	 * Pattern to parse a line containing an iterations command.
	 */
	private static final Pattern _iterationsCommandPattern = Pattern.compile(".ITERATIONS[:]([1-9]([0-9]{0,5})?)");
	
	/**
	 * Pattern to parse a line containing a value type command.
	 */
	private static final Pattern _valueCommandPattern = Pattern.compile("[.](COMMANDDELAY|SCRIPTRUNDELAY)[:]([0-9]([0-9]{0,5})?)");
	
	/**
	 * Pattern to parse a line containing an escape command.
	 */
	private static final Pattern _escapePattern = Pattern.compile("(.ESCAPE@[0-9]{1,5}[:])(([0-9A-Fa-f]{2})+)[#]([\\[][1-9]([0-9]+)?[]])?(([0-9A-Fa-f]{2})+)");
}
