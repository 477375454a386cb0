package app.events;

/**
 * The library folder changed: its files move from source to destination.
 */
public class MoveLibraryEvent
{
    public String sourcePath;
    public String destinationPath;
}
