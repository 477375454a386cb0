package app.events;

/**
 * Asks whether the Let's Encrypt root CA is installed, installing it if possible.
 */
public class LeRootCaCheckEvent
{
}
