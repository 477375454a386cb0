package storage;

/**
 * A place the library can be kept: the label shown in the settings and its directory.
 */
public final class StorageOption
{
    public String label;
    public String path;
}
