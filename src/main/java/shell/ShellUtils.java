package shell;

import java.io.File;

/**
 * Finds shell binaries such as su.
 */
public final class ShellUtils
{
    public static String[] searchPaths = new String[] {"/system/bin", "/system/xbin", "/sbin", "/su/bin"};

    /**
     * The first existing file with this name in the given directories, or null.
     */
    public static File resolve(String name, String[] paths)
    {
        for (String path : paths)
        {
            File candidate = new File(path, name);
            if (candidate.exists())
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Whether the file was found and, when exec is set, can be executed.
     */
    public static boolean isSuccessful(File file, boolean exec)
    {
        if (file == null || !file.exists())
        {
            return false;
        }
        return !exec || file.canExecute();
    }
}
