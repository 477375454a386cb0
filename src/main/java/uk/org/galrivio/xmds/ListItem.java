package uk.org.galrivio.xmds;

/**
 * One display tag of the stored tag list.
 */
public final class ListItem
{
    public String tag;
    public String value;
}
