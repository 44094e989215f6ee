package main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * General helper functions
 */
public class Helper
{
    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Converts a hex string without blanks (e.g. "8084000008") to bytes
     * @param hexString The hex string
     * @return The bytes
     */
    public static byte[] hexStringToByteArray(String hexString)
    {
        byte[] bytes = new byte[hexString.length() / 2];
        for(int ix = 0; ix < bytes.length; ix++)
        {
            bytes[ix] = (byte)Integer.parseInt(hexString.substring(ix * 2, ix * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Converts bytes to spaced upper-case hex pairs (e.g. "80 84 00 00 08")
     * @param bytes The bytes, or null
     * @return The hex string; empty for null
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        StringBuilder hexString = new StringBuilder();
        if(bytes != null)
        {
            for(byte b : bytes)
            {
                if(hexString.length() > 0)
                {
                    hexString.append(' ');
                }
                hexString.append(String.format("%02X", b));
            }
        }
        return hexString.toString();
    }

    /**
     * Compares length bytes of a from offsetA against b from offsetB
     * @return true if equal; false if not, or if either array is too short
     */
    public static boolean byteArraysEqual(byte[] a, byte[] b, int offsetA, int offsetB, int length)
    {
        if(a == null || b == null || offsetA + length > a.length || offsetB + length > b.length)
        {
            return false;
        }
        for(int ix = 0; ix < length; ix++)
        {
            if(a[offsetA + ix] != b[offsetB + ix])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a class-path resource into the temporary folder
     * @param name The resource name
     * @return The file, or null if there is no such resource
     */
    public static File saveResourceAsFile(String name) throws IOException
    {
        File file = null;
        try(InputStream input = Helper.class.getClassLoader().getResourceAsStream(name))
        {
            if(input != null)
            {
                file = new File(System.getProperty("java.io.tmpdir"), name);
                Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return file;
    }
}
