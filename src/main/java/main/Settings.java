/*
 * Keeps each setting as text under a fixed key in the user preferences node abc/scripttool, and
 * reads typed values back with a default for a missing key. Every setter goes through put, which
 * flushes at once, so a change is written out as soon as it is made. The recent files are one
 * newline-separated string, newest first, of at most ten paths.
 */
package main;

import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import pcsc.SmartCardHandler;

/**
 * The program settings, kept between runs
 */
public class Settings
{
    public static SmartCardHandler.Protocol getConnectionProtocol()
    {
        // valueOf throws IllegalArgumentException if the stored text is not the name of a Protocol
        // constant. With no stored value, the default is T0ORT1.
        return SmartCardHandler.Protocol.valueOf(_preferences.get("ConnectionProtocol", SmartCardHandler.Protocol.T0ORT1.name()));
    }

    public static void setConnectionProtocol(SmartCardHandler.Protocol protocol)
    {
        put("ConnectionProtocol", protocol.name());
    }

    public static int getScriptIterations()
    {
        // Preferences.getInt also returns the default 1 when the stored text does not parse as an
        // int.
        return _preferences.getInt("ScriptIterations", 1);
    }

    public static void setScriptIterations(int iterations)
    {
        put("ScriptIterations", iterations);
    }

    public static boolean getScriptIterationsInfinite()
    {
        return _preferences.getBoolean("ScriptIterationsInfinite", false);
    }

    /**
     * Writes the key that getScriptIterationsInfinite reads, despite the shorter method name.
     */
    public static void setIterationsInfinite(boolean infinite)
    {
        put("ScriptIterationsInfinite", infinite);
    }

    public static int getScriptCommandDelay()
    {
        return _preferences.getInt("ScriptCommandDelay", 0);
    }

    public static void setScriptCommandDelay(int delay)
    {
        put("ScriptCommandDelay", delay);
    }

    public static int getScriptIterationDelay()
    {
        return _preferences.getInt("ScriptIterationDelay", 0);
    }

    public static void setScriptIterationDelay(int delay)
    {
        put("ScriptIterationDelay", delay);
    }

    public static boolean getScriptConnectEachIteration()
    {
        return _preferences.getBoolean("ScriptConnectEachIteration", false);
    }

    public static void setScriptConnectEachIteration(boolean enabled)
    {
        put("ScriptConnectEachIteration", enabled);
    }

    public static boolean getScriptWaitForCard()
    {
        return _preferences.getBoolean("ScriptWaitForCard", false);
    }

    public static void setScriptWaitForCard(boolean enabled)
    {
        put("ScriptWaitForCard", enabled);
    }

    public static boolean getScriptWordWrap()
    {
        return _preferences.getBoolean("ScriptWordWrap", false);
    }

    public static void setScriptWordWrap(boolean enabled)
    {
        put("ScriptWordWrap", enabled);
    }

    public static boolean getOutputToFile()
    {
        return _preferences.getBoolean("OutputToFile", false);
    }

    public static void setOutputToFile(boolean enabled)
    {
        put("OutputToFile", enabled);
    }

    public static boolean getOutputTimeStamp()
    {
        return _preferences.getBoolean("OutputTimeStamp", false);
    }

    public static void setOutputTimeStamp(boolean enabled)
    {
        put("OutputTimeStamp", enabled);
    }

    public static boolean getFilterReaders()
    {
        return _preferences.getBoolean("FilterReaders", false);
    }

    /**
     * Gets the recent files, newest first
     */
    public static ArrayList<String> getRecentFiles()
    {
        ArrayList<String> recentFiles = new ArrayList<String>();
        // Splitting an empty string gives one empty entry. The isEmpty check turns that into an
        // empty list, and it also drops any blank entries.
        for(String recentFile : _preferences.get("RecentFiles", "").split("\n"))
        {
            if(!recentFile.isEmpty())
            {
                recentFiles.add(recentFile);
            }
        }
        return recentFiles;
    }

    /**
     * Puts a file first in the recent files
     */
    public static void addRecentFile(String filePath)
    {
        ArrayList<String> recentFiles = getRecentFiles();
        // remove(Object) drops an equal path if it is already listed, so opening a file again
        // moves it to the front instead of adding it twice. For example, [b, a, c] with a becomes
        // [a, b, c].
        recentFiles.remove(filePath);
        recentFiles.add(0, filePath);
        // Only the newest MAX_RECENT_FILES are kept. With eleven entries after the insert, index
        // 10 (the oldest) is removed.
        while(recentFiles.size() > MAX_RECENT_FILES)
        {
            recentFiles.remove(MAX_RECENT_FILES);
        }
        put("RecentFiles", String.join("\n", recentFiles));
    }

    private static void put(String key, Object value)
    {
        // Every type is stored as its toString text. For example, true becomes "true" and 5
        // becomes "5", which getBoolean and getInt parse back.
        _preferences.put(key, value.toString());
        try
        {
            // A failed flush is only printed; the value is still set in the node in memory.
            _preferences.flush();
        }
        catch(BackingStoreException e)
        {
            e.printStackTrace();
        }
    }

    private static final int MAX_RECENT_FILES = 10;

    /**
     * The node path is relative to the user root, so each OS user has their own settings.
     */
    private static final Preferences _preferences = Preferences.userRoot().node("abc/scripttool");
}
