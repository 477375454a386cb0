package uk.org.galrivio.adspace;

/**
 * One ad from the ad exchange: its id, the library file holding it, its media type and how long
 * it plays (seconds).
 */
public class AdSpace
{
    public String id;
    public String file;
    public String type;
    public int duration;
}
