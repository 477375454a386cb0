package app.events;

/**
 * Asks for the info screen status to be sent to the CMS.
 */
public class InfoScreenStatusEvent
{
}
