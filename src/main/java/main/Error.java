package main;

/**
 * Keeps the last error of an operation and reports it to the output.
 */
public class Error
{
    public enum ERRORCODE
    {
        NO_ERROR("No error"),
        INVALID_PARAMETER("Invalid parameter"),
        INVALID_NULL_PARAMETER("Invalid null parameter"),
        EXCEPTION_OCCURRED("Exception occurred"),
        FILE_CANNOT_CREATE_FILE("Cannot create file"),
        SCRIPT_EMPTY("Script is empty"),
        SCRIPT_LINE_INVALID_COMMAND("Invalid command in script line"),
        SCRIPT_LINE_INVALID_SYNTAX("Invalid syntax in script line"),
        SMARTCARD_READER_NOT_FOUND("Smart card reader not found"),
        SMARTCARD_NO_READER_SELECTED("No smart card reader selected"),
        SMARTCARD_TIMEOUT_OCCURRED("Timeout occurred waiting for the smart card"),
        SMARTCARD_INVALID_RESPONSE("Invalid response from the smart card"),
        SMARTCARD_INVALID_RESPONSE_LENGTH("Invalid response length from the smart card");

        private final String _text;
        private ERRORCODE(String text)
        {
            _text = text;
        }

        @Override
        public String toString()
        {
            return _text;
        }
    }

    /**
     * Clears the last error
     */
    public void clearLastError()
    {
        _lastError = ERRORCODE.NO_ERROR;
        _lastErrorString = ERRORCODE.NO_ERROR.toString();
        _lastExceptionString = "";
    }

    /**
     * Sets the last error and writes it to the output
     * @param error The error code
     */
    public void setLastError(ERRORCODE error)
    {
        setLastError(error, true);
    }

    /**
     * Sets the last error
     * @param error The error code
     * @param log Whether the error is written to the output
     */
    public void setLastError(ERRORCODE error, boolean log)
    {
        setError(error, error.toString(), log);
    }

    /**
     * Sets the last error with its own message and writes the message to the output
     * @param error The error code
     * @param format The message format
     * @param args The message arguments
     */
    public void setLastError(ERRORCODE error, String format, Object... args)
    {
        setError(error, String.format(format, args), true);
    }

    /**
     * Sets an exception as the last error and writes it to the output
     * @param exception The exception that occurred
     */
    public void setLastExceptionError(Exception exception)
    {
        setLastExceptionError(exception, true);
    }

    /**
     * Sets an exception as the last error
     * @param exception The exception that occurred
     * @param log Whether the exception is written to the output
     */
    public void setLastExceptionError(Exception exception, boolean log)
    {
        setExceptionError(exception.toString(), log);
    }

    /**
     * Sets an exception text as the last error and writes it to the output
     * @param exception The exception text
     */
    public void setLastExceptionError(String exception)
    {
        setExceptionError(exception, true);
    }

    public ERRORCODE getLastError()
    {
        return _lastError;
    }

    public String getLastErrorString()
    {
        return _lastErrorString;
    }

    public String getLastExceptionString()
    {
        return _lastExceptionString;
    }

    private void setExceptionError(String exception, boolean log)
    {
        _lastExceptionString = exception;
        setError(ERRORCODE.EXCEPTION_OCCURRED, ERRORCODE.EXCEPTION_OCCURRED.toString(), false);
        if(log)
        {
            Logger.addLine("Exception occurred: %s", exception);
        }
    }

    private void setError(ERRORCODE error, String message, boolean log)
    {
        _lastError = error;
        _lastErrorString = message;
        if(log)
        {
            Logger.addLine("Error: %s", message);
        }
    }

    private ERRORCODE _lastError = ERRORCODE.NO_ERROR;
    private String _lastErrorString = ERRORCODE.NO_ERROR.toString();
    private String _lastExceptionString = "";
}
