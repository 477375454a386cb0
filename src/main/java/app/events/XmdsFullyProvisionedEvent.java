package app.events;

/**
 * Every required file has been downloaded.
 */
public class XmdsFullyProvisionedEvent
{
}
