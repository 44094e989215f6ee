package script;

import java.util.Vector;

import main.Helper;
import main.Logger;

import pcsc.SmartCardHandler;

/**
 * Parses and runs the script that determines what commands will be sent to the selected smart card reader.
 */
class ScriptRunner extends main.Error {

	
	/**
	 * Constructor for the ScriptRunner Class
	 * 
	 * @param smartCardHandler
	 * @param scriptOptions
	 */
	public ScriptRunner(SmartCardHandler smartCardHandler, ScriptOptions scriptOptions) {
		this._smartCardHandler = smartCardHandler;
		this._scriptOptions = scriptOptions;
	}
	

	/**
	 * Parses the script and runs it, either synchronously or asynchronously, depending on the value of the parameter waitForScriptRunEnd.
	 * 
	 * @param scriptText The content of the script control that will be executed.
	 * @param waitForScriptRunEnd Whether to wait until the script run is completed before returning.
	 * @return true if the script was started, otherwise false.
	 */	
	public boolean runScript(String scriptText, boolean waitForScriptRunEnd)
	{
		boolean result = false;
		
		// The running check must come before parseScript, because parsing rewrites _scriptOptions
		// and _scriptLines, which a running script thread is still reading.
		if(_smartCardHandler.noReaderSelected())
		{
			// No reader has been selected
			this.setLastError(main.Error.ERRORCODE.SMARTCARD_NO_READER_SELECTED);
			Logger.addLine("Please select a reader first...");
		}
		else if(_scriptRunnerThread != null && _scriptRunnerThread.isAlive()) 
		{
			// A script is still running; it must be stopped before another one is started
			Logger.addLine("Script already running, please stop it first...");
		}
		else if(parseScript(scriptText) == false)
		{
			Logger.addLine("Please correct the errors first before running...");
		}
		else
		{ 
			result = true;
			
			startScriptRunner();
			
			if(waitForScriptRunEnd == true) {
				try {
					// Blocks the caller until the script ends. If the caller is interrupted, the
					// stack trace is printed and true is still returned while the script keeps
					// running.
					_scriptRunnerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
				
		return result;
	}
	
	
	/**
	 * Stops a running script. If no script is running, this method does nothing.
	 */
	public void stopScript()
	{
		try {
			if(_scriptRunnerThread != null && _scriptRunnerThread.isAlive()) 
			{
				_scriptRunnerThread.interrupt();
				// Waits at most one second. If the thread is blocked in a card call it can still
				// be alive afterwards, and runScript will refuse new scripts until it ends.
				_scriptRunnerThread.join(1000);
			}
		} catch (Exception ex) {
			setLastExceptionError(ex);
		}
	}
	

	/**
	 * Whether a script is currently running or not
	 * @return true if a script is running, false otherwise.
	 */
	public boolean isScriptRunning() 
	{	
		// This is false once the thread has ended, even if the script stopped on an error.
		return _scriptRunnerThread != null && _scriptRunnerThread.isAlive();
	}
	

	// members
	private final SmartCardHandler _smartCardHandler;
	private final ScriptOptions _scriptOptions;
	private Thread _scriptRunnerThread;
	private int _scriptCommandIndex;
	
	
	/**
	 * Parses the script
	 * @param scriptText The whole script contents in a String
	 * @return whether parsing was successful or not.
	 */
	private boolean parseScript(String scriptText) {
		
		boolean result = false;
		
		// Initialise Script Options
		_scriptOptions.initialise();
		
		// Parse the script
		final ScriptParser scriptParser = new ScriptParser(_scriptOptions);
		// Options are initialised before every parse, and the runner later reads the
		// connect/disconnect and iteration settings from the same object.
		result = scriptParser.parseScript(scriptText, _scriptLines);
		if(result == false)
		{
			// The parser's error replaces this runner's last error, so callers see why parsing
			// failed.
			this.setLastError(scriptParser.getLastError());
		}
		
		return result;
	}
	
	
	/**
	 * Starts the thread that will run the script.
	 */
	private void startScriptRunner() {

		// Create and start the script runner on a separate thread
		_scriptRunnerThread = new Thread(new Runnable() {			
			
			public void run() {
				
				try 
				{   
					boolean result = true;
					
					// Log the script run settings
					outputSettings();
					
					Logger.addLine("-: Script Run Start :-");
					Logger.addNewLine();
					
					// If required, wait until a card is present before starting the script
					if(_scriptOptions.getWaitForCard() == true) {
						
						Logger.addLine("Please present card...");
						
						// Keep waiting for the card as long as only timeouts occur and the script isn't stopped
						while(_smartCardHandler.waitForCardPresent(25L) == false
							  && _smartCardHandler.getLastError() == main.Error.ERRORCODE.SMARTCARD_TIMEOUT_OCCURRED
							  && Thread.currentThread().isInterrupted() == false)
						{
						}
						
						if(_smartCardHandler.isCardPresent()) {
							Logger.addLine("Card present -> OK");
						} else {
							result = false;
							Logger.addLine("No Card present or cancelled");
							Logger.addNewLine();
							Logger.addLine("-: Script Run Stopped :-");
						}
					}
					
					if(result == true) 
					{
						// Declared outside the loops so the summary can report how many runs took
						// place.
						int iterations = 0;
						
						// Reset the timers
						_scriptTimer.resetAll();							
						_scriptTimer.startTotalTimer();
						
						// If the script has an explicit Connect/Disconnect commands, skip this step; 
						// otherwise connect/disconnect for each iteration or for the whole script we're connecting here
						if(_scriptOptions.getHasConnectCommand() == false) {
							result = runConnect();
						}
						
						if(result == true) {
							
							// If running infinitely, we will need to keep iterating until
							// stopped or until an error is encountered
							if(_scriptOptions.getRunInfinite() == true ) {
								
								// The infinite mode ends only when a run or its delay fails, and
								// an interrupt makes both fail.
								while(result == true)
								{
									result = processScript(++iterations);
									if(result)
									{
										result = handleScriptRunDelay();
									}
								}
							}
							else 
							{
								// Iterate the script only the configured number of times
								final int maxIterations = _scriptOptions.getIterations();
								// With 0 or fewer iterations no run happens, but the runner's own
								// connect and disconnect still take place.
								for(iterations = 0; iterations < maxIterations && result == true; iterations++) {
								
									result = processScript(iterations + 1);
									
									// Wait the configured amount of time between script runs, unless 
									// we're processing the last iteration or unless an error occurred 
									if(result == true && iterations < (maxIterations - 1))
									{
										result = handleScriptRunDelay();
									}
								}
							}
							
							// If the script has no connect command, disconnect here
							if(_scriptOptions.getHasConnectCommand() == false) 
							{
								Logger.addNewLine();
								// The result is ignored. This disconnect runs after a failed or
								// stopped run too, as long as the initial connect succeeded.
								runCommand(new ScriptLine(0, ScriptLine.ControlCommand.DISCONNECT));
							}
						}

						_scriptTimer.stopTotalTimer();
						
						Logger.addNewLine();
						// Only the interrupt flag selects "Stopped". A run that ended on a failed
						// command without an interrupt still logs "Completed".
						if(Thread.currentThread().isInterrupted()) {
						    Logger.addLine("-: Script Run Stopped :-");
						} else {
						    Logger.addLine("-: Script Run Completed :-");
					    }
					    // The count includes the run that failed or was stopped, because the for
					    // loop increments before re-checking result and the infinite loop
					    // pre-increments.
					    Logger.addLine("Number of script runs: %d", iterations);
					    
					    _scriptTimer.outputTotalCommandCumulativeTimeElapsed();
					    _scriptTimer.outputIterationCumulativeTimeElapsed();
					    _scriptTimer.outputTotalTimeElapsed("Total time elapsed: ", false);
					}
					
				} catch (Exception ex) {
					setLastExceptionError(ex);
					
					// Disconnect here just in case there's a problem, when there's a problem
					// with the card it makes no sense to continue communicating with the card
					_smartCardHandler.disconnect();
				}
			}
		
		});
		_scriptRunnerThread.start();
	}

	
	/**
	 * Outputs the current settings for this scrip run to the log.
	 */
	private void outputSettings() 
	{
		Logger.addLine("Script Run Settings:");
		
		if(_scriptOptions.getRunInfinite() == true) {
			Logger.addLine("- Iterations: infinite");
		} else {
			Logger.addLine("- Iterations: %d", _scriptOptions.getIterations());
		}
		Logger.addLine("- Delay between commands: %d ms", _scriptOptions.getDelayBetweenCommands());
		Logger.addLine("- Delay between script runs: %d ms", _scriptOptions.getDelayBetweenIterations());
		
		if(_scriptOptions.getConnectEachIteration() == true) {
			Logger.addLine("- Connect / disconnect each iteration: yes");
		} else if (_scriptOptions.getHasConnectCommand() == true) {
			Logger.addLine("- Connect / disconnect in script: yes");
		} else {
			Logger.addLine("- Connect / disconnect each iteration: no");
			Logger.addLine("- Connect / disconnect in script: no");
		}
		
		Logger.addLine("- Wait for card before run: %s", _scriptOptions.getWaitForCard() ? "yes" : "no");
		Logger.addNewLine();
	}

	
	
	/**
	 * Runs the iterations of the script.
	 * @param iteration Indicating the current iteration.
	 * @return true if successful, false otherwise
	 */
	private boolean processScript(int iteration) {
		
		boolean result = true;
		
		String scriptRunString = String.format("Script run %d", iteration); 
		
		Logger.addNewLine();
		Logger.addLine(scriptRunString + " - Start");
				
		_scriptTimer.resetCommandTimer(true);					
		_scriptTimer.resetIterationTimer(false);
		_scriptTimer.startIterationTimer();
		
		// If connecting for each iteration, run the connect command first
		if(_scriptOptions.getConnectEachIteration())
		{
			result = runConnect();
		}
		
		// This result only reflects the per-iteration connect. When that fails, neither the lines
		// nor the closing disconnect run.
		if(result == true) {
			
			// Verify that the Script Runner Thread wasn't interrupted
			if(Thread.currentThread().isInterrupted()) {
				result = false;
			} else {
				// Iterate through all the lines of the script (this is where the run actually ends)
				result = iterateAndProcessScriptLines();
			}
			
			// If connect/disconnect for each iteration, or if the connect command is in
			// but there is no disconnect command in the script 
			if(_scriptOptions.getConnectEachIteration() || 
			   (_scriptOptions.getHasConnectCommand() && !_scriptOptions.getHasDisconnectCommand())) 
			{
				if(runCommand(new ScriptLine(0, ScriptLine.ControlCommand.DISCONNECT)) == false) {
					result = false;
				}
			}
		}
		
		_scriptTimer.stopIterationTimer();
		
		_scriptTimer.outputCommandCumulativeTimeElapsed();
		_scriptTimer.outputIterationTimeElapsed(scriptRunString + " - End; total time elapsed: ", false);
		
		return result;
	}
	
	
	/**
	 * Iterates the lines of the script and processes them one by one.
	 * @return true if successful, otherwise false.
	 */
	private boolean iterateAndProcessScriptLines() {
		
		boolean result = true;
		// Command numbering restarts every iteration. It advances for APDU and escape lines and
		// for script commands with a line number above 0.
		_scriptCommandIndex = 0;
		
		for (ScriptLine scriptLine : _scriptLines) {
			// The interrupt is only checked between lines, so a command already sent to the reader
			// is not aborted.
			if(Thread.currentThread().isInterrupted()) {
				result = false;
			} else {
				result = runScriptLine(scriptLine);
			}
			if(result == false) {
				break;
			}
		}
		
		return result;
	}


	/**
	 * Runs a script line.
	 * @param scriptLine The script line to run.
	 * @return true if successful, otherwise false. If running the line was not required
	 *  because it was skipped due to certain conditions, the method also returns true.
	 */
	private boolean runScriptLine(ScriptLine scriptLine) {
		
		final boolean result;
		if(scriptLine.getControlCommand() == ScriptLine.ControlCommand.APDU) {
			result = sendAPDU(scriptLine);
		} else if (scriptLine.getControlCommand() == ScriptLine.ControlCommand.ESCAPE) {
			result = sendEscapeCommand(scriptLine);
		} else {
			result = runCommand(scriptLine);
		}
		
		return result;
	}


	/**
	 * Runs an Escape Command script line.
	 * @param scriptLine The script line to run.
	 * @return true if successful, otherwise false.
	 */
	private boolean sendEscapeCommand(ScriptLine scriptLine) {

		_scriptCommandIndex++;

		// Log the command and the escape control code
		Logger.addLine("Command %d, line %d: Send Escape Command [Control Code %d]", _scriptCommandIndex,
				scriptLine.getLineNumber(), scriptLine.getEscapeControlCode());
		Logger.addLine("%s", Helper.byteArrayToHexString(scriptLine.getCommand()));
		
		// Start the check how long it takes to get a command response
		_scriptTimer.startCommandTimer();
		// The command timer brackets only the reader call, so logging time is not counted.
		byte[] response = _smartCardHandler.sendEscapeCommand(scriptLine.getEscapeControlCode(), scriptLine.getCommand());
		_scriptTimer.stopCommandTimer();
		
		return showResponse(scriptLine, response);
	}
	

	/**
	 * Runs an APDU script line.
	 * @param scriptLine The script line to run.
	 * @return true if successful, otherwise false.
	 */
	private boolean sendAPDU(ScriptLine scriptLine) {
	
		_scriptCommandIndex++;
		
		Logger.addLine("Command %d, line %d: Send APDU", _scriptCommandIndex, scriptLine.getLineNumber());
		Logger.addLine("%s", Helper.byteArrayToHexString(scriptLine.getCommand()));
		
		_scriptTimer.startCommandTimer();
		byte[] response = _smartCardHandler.sendAPDU(scriptLine.getCommand());		
		_scriptTimer.stopCommandTimer();
		
		return showResponse(scriptLine, response);
	}
		
	
	/**
	 * Shows the response received from the smart card reader in the log and 
	 * it also handles the error if one occurred
	 * @param scriptLine The ScriptLine object with info regarding the command executed.  
	 * @param response The response received in response to the command.
	 * @returns true if successful, otherwise false.
	 */
	private boolean showResponse(ScriptLine scriptLine, byte[] response) {
		
		boolean result = false;
		
		if(response != null) {
			
			final int expectedResponseBytes = scriptLine.getExpectedResponseBytes();
			final int expectedResponseLength = scriptLine.getExpectedResponse().length;
			// Example: 16 expected response bytes and a 2-byte expected response give a required
			// response length of 18.
			final int expectedTotalResponseLength = expectedResponseBytes + expectedResponseLength;
			
			// An empty array and a null response are handled separately. Only a null response
			// consults the handler's last error for an exception text.
			if(response.length == 0) {
				Logger.addLine("Response:");
				Logger.addLine("No response received");	
				_scriptTimer.outputCommandTimeElapsed("- Failed", true);
				this.setLastError(main.Error.ERRORCODE.SMARTCARD_INVALID_RESPONSE);
			} else {
				Logger.addLine("Response:");
				Logger.addLine(Helper.byteArrayToHexString(response));
				
				// The response must contain the expected bytes and have the expected length
				if(Helper.byteArraysEqual(response, scriptLine.getExpectedResponse(), expectedResponseBytes, 0, expectedResponseLength) == false) {
					_scriptTimer.outputCommandTimeElapsed("-> Failed", true);
					this.setLastError(main.Error.ERRORCODE.SMARTCARD_INVALID_RESPONSE);					
				} else if(response.length != expectedTotalResponseLength) {
					_scriptTimer.outputCommandTimeElapsed("-> Failed", true);
					this.setLastError(main.Error.ERRORCODE.SMARTCARD_INVALID_RESPONSE_LENGTH);
				} else {
					// Everything is ok
					_scriptTimer.outputCommandTimeElapsed("-> Success", true);
					// The delay, and so a possible interrupt failure, applies only after a fully
					// matching response.
					result = handleCommandDelay();
				}
			}
		} else {
			if(_smartCardHandler.getLastError() == main.Error.ERRORCODE.EXCEPTION_OCCURRED) {
				Logger.addLine(_smartCardHandler.getLastExceptionString());
			} else {
				Logger.addLine("Response:");
				Logger.addLine("No response received");
			}
			_scriptTimer.outputCommandTimeElapsed("-> Failed", true);
			this.setLastError(main.Error.ERRORCODE.SMARTCARD_INVALID_RESPONSE);
		}
		
		Logger.addNewLine();
		
		return result;
	}
	
	
	/**
	 * Runs a Connect command depending on which protocol the card is connected with.
	 * @return true if successful, otherwise false.
	 */
	private boolean runConnect() {
		
		final ScriptLine.ControlCommand command;
		
		// If the card is already connected, the already connected protocol will be known,
		// and reconnecting will be with that same protocol
		switch(_smartCardHandler.getActiveProtocol()) {
		case T0: 	command = ScriptLine.ControlCommand.CONNECTT0; break;
		case T1: 	command = ScriptLine.ControlCommand.CONNECTT1; break;
		case DIRECT: command= ScriptLine.ControlCommand.CONNECTDIRECT; break;
		default: 	command = ScriptLine.ControlCommand.CONNECTDEFAULT;  // Any other protocol state uses the default card protocol
		}
		
		return runCommand(new ScriptLine(0, command));
	}
	
	
	/**
	 * Runs a command (connect, disconnect or reset). The APDU and Escape Commands have a 
	 * different flow and do not go through this method.
	 * 
	 * @param scriptLine The script line with the command.
	 * @return true if successful, otherwise false. If running the line was not required
	 *  because it was skipped due to certain conditions, the method also returns true.
	 */
	private boolean runCommand(ScriptLine scriptLine) {
		
		boolean result = true;
		boolean commandIsConnect = false;
		boolean commandSkipped = false;
		
		// Process the connect, disconnect or reset command; any other command is skipped
		switch (scriptLine.getControlCommand()) {
		case CONNECTT0: 
			commandIsConnect = true;
			OutputCommand(scriptLine.getLineNumber(), "Connect Card (T=0)");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.reconnect(SmartCardHandler.Protocol.T0);
			_scriptTimer.stopCommandTimer();
			break;
		case CONNECTT1: 
			commandIsConnect = true;
			OutputCommand(scriptLine.getLineNumber(), "Connect Card (T=1)");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.reconnect(SmartCardHandler.Protocol.T1);
			_scriptTimer.stopCommandTimer();
			break;
		case CONNECTDEFAULT: 
			commandIsConnect = true;
			OutputCommand(scriptLine.getLineNumber(), "Connect Card (default card protocol)");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.reconnect(SmartCardHandler.Protocol.T0ORT1);
			_scriptTimer.stopCommandTimer();
			break;
		case CONNECTDIRECT: 
			commandIsConnect = true;
			OutputCommand(scriptLine.getLineNumber(), "Connect Card (direct mode)");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.reconnect(SmartCardHandler.Protocol.DIRECT);
			_scriptTimer.stopCommandTimer();
			break;
		case DISCONNECT: 
			OutputCommand(scriptLine.getLineNumber(), "Disconnect Card");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.disconnect();
			_scriptTimer.stopCommandTimer();
			break;
		case RESET: 
			OutputCommand(scriptLine.getLineNumber(), "Reset Card");
			_scriptTimer.startCommandTimer();
			result = _smartCardHandler.reconnect();
			_scriptTimer.stopCommandTimer();
			break;
		// Skipped commands return true without logging, timing or delay.
		default: commandSkipped = true;
		}

		// If the command was skipped there is no result to show
		if(commandSkipped == false) 
		{
			if(result == true) {
				_scriptTimer.outputCommandTimeElapsed("-> Success", true);
				if(commandIsConnect) {
					Logger.addLine("Card Protocol: %s; Card ATR: %s", _smartCardHandler.getActiveProtocol().toString(),
																	  Helper.byteArrayToHexString(_smartCardHandler.getCardATR()));
				}
				// The command delay follows only successful commands. An interrupt during it fails
				// the command.
				result = handleCommandDelay();
			} else {
				_scriptTimer.outputCommandTimeElapsed(" -> Failed", true);
				if(_smartCardHandler.getLastError() == main.Error.ERRORCODE.EXCEPTION_OCCURRED) {
					Logger.addLine("Exception occurred: %s", _smartCardHandler.getLastExceptionString());
				} else {
					Logger.addLine("Error occurred: %s", _smartCardHandler.getLastErrorString());
				}
			}
			
			Logger.addNewLine();
		}
		
		return result;
	}

	
	/**
	 * Writes a line to the log indicating what command is now being executed, before 
	 * the command is actually executed.
	 * @param lineNumber The line number in the script where the command is
	 * @param commandString String indicating the command executed. 
	 */
	private void OutputCommand(int lineNumber, String commandString) {
		
		// Commands added by the runner itself have line number 0 and are not counted
		if(lineNumber > 0) {
			Logger.addLine("Command %d, line %d: %s", ++_scriptCommandIndex, lineNumber, commandString);
		} else {
			Logger.addLine(commandString);
		}
	}


	/**
	 * Executes the delay between each command if one has been configured.
	 * @return true if successful, otherwise false.
	 */
	private boolean handleCommandDelay() {
		
		return handleDelay(_scriptOptions.getDelayBetweenCommands());
	}

	/**
	 * Executes the delay between each script run if one has been configured.
	 * @return true if successful, otherwise false.
	 */
	private boolean handleScriptRunDelay() {

		return handleDelay(_scriptOptions.getDelayBetweenIterations());
	}
		

	/**
	 * Executes the delay with the configured value.
	 * @param delay The delay in ms
	 * @return true if successful, otherwise false
	 */
	private boolean handleDelay(int delay) {
		
		boolean result = true;
		
		// With a delay of zero or less nothing sleeps, so the interrupt is not checked here.
		if(delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Thread.sleep clears the interrupt flag when it throws, so it is set again here.
				// Without this the loops would keep running after stopScript, and the run would be
				// logged as "Completed" instead of "Stopped".
				Thread.currentThread().interrupt();
				result = false;
			}
		}
		
		return result;
	}

	// members
	private final ScriptTimer _scriptTimer = new ScriptTimer();

	// The entire script represented by an ordered array of the lines
	private final Vector<ScriptLine> _scriptLines = new Vector<ScriptLine>();

}
