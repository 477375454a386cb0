package app.layout;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the library's regular files, not its directories.
 */
public final class LibraryFileFilter implements FileFilter
{
    @Override
    public boolean accept(File file)
    {
        return file.isFile();
    }
}
