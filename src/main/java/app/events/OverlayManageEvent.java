package app.events;

/**
 * Asks for the running overlays to be matched to the schedule.
 */
public class OverlayManageEvent
{
}
