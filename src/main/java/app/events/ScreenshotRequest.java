package app.events;

/**
 * A screenshot file is ready to send.
 */
public class ScreenshotRequest
{
    public String path;

    public ScreenshotRequest(String path)
    {
        this.path = path;
    }
}
