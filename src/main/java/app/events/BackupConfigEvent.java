package app.events;

/**
 * Asks for the configuration to be backed up.
 */
public class BackupConfigEvent
{
}
