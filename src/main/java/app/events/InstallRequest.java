package app.events;

/**
 * Asks for an APK to be installed.
 */
public class InstallRequest
{
    public String apkLocation;
    public int apkVersionCode;
}
