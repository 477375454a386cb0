package s6;

/**
 * No ad could be had for an ad space.
 */
public class NoAdException extends RuntimeException
{
}
