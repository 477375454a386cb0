package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.layout.DurationStore;

/**
 * One entry of the CMS required-files list, with its download state.
 */
public final class RequiredFile
{
    /** Default download chunk: 512 KiB. */
    public static final long DEFAULT_CHUNK_SIZE = 512 * 1024;

    /** Not part of the stored record. */
    public final transient Context context;

    public String id;
    public String type;
    public String md5;
    public String path;
    public String saveAs;
    public String regionId;
    public String mediaId;
    public String dependencyType;

    public long size;
    public long chunkOffset;
    public long chunkSize = DEFAULT_CHUNK_SIZE;

    public int layoutId;
    public int layoutKey;

    public boolean complete;
    public boolean downloading;
    public boolean forceRefresh;
    public boolean fromLayout;

    public RequiredFile(Context context)
    {
        this.context = context;
    }

    /**
     * MD5 of the text, as lower-case hex.
     */
    public static String hash(String text)
    {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }

    /**
     * MD5 of the file's bytes, as lower-case hex.
     */
    public static String calculateMd5(File file) throws IOException
    {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    /**
     * A complete record describing a file already in the library.
     */
    public static RequiredFile fromFile(File file) throws IOException
    {
        RequiredFile requiredFile = new RequiredFile(null);
        requiredFile.id = file.getName();
        requiredFile.type = "media";
        requiredFile.saveAs = file.getName();
        requiredFile.path = file.getName();
        requiredFile.size = file.length();
        requiredFile.md5 = calculateMd5(file);
        requiredFile.complete = true;
        return requiredFile;
    }

    /**
     * Widget data files hold the layout JSON fetched with GetData.
     */
    public boolean isLayoutJson()
    {
        return "widgetData".equalsIgnoreCase(this.type);
    }

    /**
     * complete = the file is in the library and its MD5 matches.
     */
    public void refreshStatus()
    {
        try {
            File file = DurationStore.getFile(this.context, this.saveAs);
            this.complete = file.isFile() && this.md5 != null && calculateMd5(file).equalsIgnoreCase(this.md5);
        } catch (IOException e) {
            this.complete = false;
        }
    }

    public boolean isCurrent()
    {
        return this.complete && !this.forceRefresh;
    }
}
