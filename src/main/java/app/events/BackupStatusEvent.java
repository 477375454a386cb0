package app.events;

/**
 * The result of a configuration backup.
 */
public class BackupStatusEvent
{
    public String message;
}
