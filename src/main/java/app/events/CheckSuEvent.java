package app.events;

/**
 * Asks which shell and su binaries are available.
 */
public class CheckSuEvent
{
}
