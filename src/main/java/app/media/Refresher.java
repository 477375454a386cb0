package app.media;

/**
 * Something that can be refreshed.
 */
public interface Refresher
{
    void refresh();
}
