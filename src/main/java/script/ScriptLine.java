/*
 * Holds one parsed script line: either a control command, an APDU with its expected response, or
 * an escape command with its control code. Each constructor fixes the kind and sets the fields
 * that kind does not use to 0 or null. Command and response are converted from hex text once, at
 * construction. The getters return the stored arrays themselves, so callers share them with this
 * object.
 */
package script;

import main.Helper;

public class ScriptLine
{
    /**
     * APDU and ESCAPE are data-carrying kinds; the rest are directives without command bytes.
     */
    public enum ControlCommand
    {
        RESET, CONNECTT0, CONNECTT1, CONNECTDEFAULT, CONNECTDIRECT, DISCONNECT, ITERATIONS, RUNINFINITE, WAITFORCARD, COMMANDDELAY, SCRIPTRUNDELAY, APDU, ESCAPE
    }
    private final int _lineNumber;
    private final byte[] _command;
    private final byte[] _expectedResponse;
    /**
     * Zero means no expected byte count was given.
     */
    private final int _expectedResponseBytes;
    private final int _escapeControlCode;
    
    private final ControlCommand _controlCommand;
 
    /**
     * Builds an APDU line with no expected byte count.
     */
    public ScriptLine(int lineNumber, String commandHexString, String responseHexString)
    {
        _lineNumber = lineNumber;
        _command = Helper.hexStringToByteArray(commandHexString);
        _expectedResponse = Helper.hexStringToByteArray(responseHexString);
        _expectedResponseBytes = 0;
        _escapeControlCode = 0;
        _controlCommand = ControlCommand.APDU;
    }
    
    public ScriptLine(int lineNumber, String commandHexString, String responseHexString, int expectedResponseBytes)
    {
        _lineNumber = lineNumber;
        _command = Helper.hexStringToByteArray(commandHexString);
        _expectedResponse = Helper.hexStringToByteArray(responseHexString);
        _expectedResponseBytes = expectedResponseBytes;
        _escapeControlCode = 0;
        _controlCommand = ControlCommand.APDU;
    }
    
    /**
     * Builds a directive line; command and response stay null, so callers must check the kind
     * before reading them.
     */
    public ScriptLine(int lineNumber, ControlCommand controlCommand)
    {
        _lineNumber = lineNumber;
        _command = null;
        _expectedResponse = null;
        _expectedResponseBytes = 0;
        _escapeControlCode = 0;
        _controlCommand = controlCommand;
    }
    
    /**
     * Builds an escape line; the control code is later converted to the platform control code by
     * the card handler.
     */
    public ScriptLine(int lineNumber, int escapeControlCode, String commandHexString, String responseHexString)
    {
        _lineNumber = lineNumber;
        _command = Helper.hexStringToByteArray(commandHexString);
        _expectedResponse = Helper.hexStringToByteArray(responseHexString);
        _expectedResponseBytes = 0;
        _escapeControlCode = escapeControlCode;
        _controlCommand = ControlCommand.ESCAPE;
    }
    
    public ScriptLine(int lineNumber, int escapeControlCode, String commandHexString, String responseHexString, int expectedResponseBytes)
    {
        _lineNumber = lineNumber;
        _command = Helper.hexStringToByteArray(commandHexString);
        _expectedResponse = Helper.hexStringToByteArray(responseHexString);
        _expectedResponseBytes = expectedResponseBytes;
        _escapeControlCode = escapeControlCode;
        _controlCommand = ControlCommand.ESCAPE;
    }

    public int getLineNumber()
    {
        return _lineNumber;
    }

    public byte[] getCommand()
    {
        return _command;
    }
    
    public byte[] getExpectedResponse()
    {
        return _expectedResponse;
    }

    public int getExpectedResponseBytes()
    {
        return _expectedResponseBytes;
    }
    
    public ControlCommand getControlCommand()
    {
        return _controlCommand;
    }
    
    public int getEscapeControlCode()
    {
        return _escapeControlCode;
    }
}
