package app.media;

/**
 * Something that plays when it is playable.
 */
public interface MediaController
{
    boolean isPlayable();

    void start(int offsetMs) throws Exception;
}
