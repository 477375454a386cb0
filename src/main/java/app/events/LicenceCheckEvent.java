package app.events;

/**
 * Asks for a licence check now.
 */
public class LicenceCheckEvent
{
}
