/*
 * Stores per-run script settings: iteration count, the two delays, infinite mode, waiting for a
 * card, reconnecting each iteration, and whether the script contains connect and disconnect
 * commands. initialise loads the defaults from Settings and clears the two command-presence flags,
 * and the constructor calls it. The setters let the parser or runner override these values while a
 * script is processed.
 */
package script;

import main.Settings;

class ScriptOptions
{
    private int _iterations;
    private int _delayBetweenIterations;
    private int _delayBetweenCommands;
    private boolean _runInfinite;
    private boolean _hasConnectCommand;
    private boolean _hasDisconnectCommand;
    private boolean _waitForCard;
    private boolean _connectEachIteration;

    public ScriptOptions()
    {
        initialise();
    }
    
    /**
     * Calling this again discards every override and reloads the current settings. It always
     * resets both command-presence flags to false.
     */
    public void initialise()
    {
        _iterations = Settings.getScriptIterations();
        _delayBetweenCommands = Settings.getScriptCommandDelay();
        _delayBetweenIterations = Settings.getScriptIterationDelay();
        _runInfinite = Settings.getScriptIterationsInfinite();
        _waitForCard = Settings.getScriptWaitForCard();
        _connectEachIteration = Settings.getScriptConnectEachIteration();
        // These two flags do not come from settings; they start false and are set by whoever scans
        // the script.
        _hasConnectCommand = false;
        _hasDisconnectCommand = false;
    }
    
    public int getIterations()
    {
        return _iterations;
    }

    public void setIterations(int iterations)
    {
        _iterations = iterations;
    }

    public int getDelayBetweenIterations()
    {
        return _delayBetweenIterations;
    }

    public void setDelayBetweenIterations(int delayBetweenIterations)
    {
        _delayBetweenIterations = delayBetweenIterations;
    }
    
    public int getDelayBetweenCommands()
    {
        return _delayBetweenCommands;
    }

    public void setDelayBetweenCommands(int delayBetweenCommands)
    {
        _delayBetweenCommands = delayBetweenCommands;
    }

    public boolean getRunInfinite()
    {
        return _runInfinite;
    }

    public void setRunInfinite(boolean runInfinite)
    {
        _runInfinite = runInfinite;
    }

    public boolean getWaitForCard()
    {
        return _waitForCard;
    }

    public void setWaitForCard(boolean waitForCard)
    {
        _waitForCard = waitForCard;
    }

    public boolean getHasConnectCommand()
    {
        return _hasConnectCommand;
    }

    public void setHasConnectCommand(boolean hasConnectCommand)
    {
        _hasConnectCommand = hasConnectCommand;
    }

    public boolean getHasDisconnectCommand()
    {
        return _hasDisconnectCommand;
    }

    public void setHasDisconnectCommand(boolean hasDisconnectCommand)
    {
        _hasDisconnectCommand = hasDisconnectCommand;
    }

    public boolean getConnectEachIteration()
    {
        return _connectEachIteration;
    }

    public void setConnectEachIteration(boolean connectEachIteration)
    {
        _connectEachIteration = connectEachIteration;
    }
}
