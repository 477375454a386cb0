package app.exceptions;

/**
 * A file that is not in the required-files list.
 */
public class MissingFileException extends Exception
{
    public MissingFileException()
    {
    }

    public MissingFileException(String message)
    {
        super(message);
    }
}
