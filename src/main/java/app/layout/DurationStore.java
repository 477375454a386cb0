package app.layout;

import android.content.Context;
import android.os.Environment;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.exceptions.MissingFileException;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * The library: the files kept in Configuration.libraryPath, the required files tracked for them
 * (saveAs to record, kept in library.json with the last played layout durations and the adspace
 * rotation), the layout codes of the CMS and the count of downloads still running.
 */
public final class DurationStore
{
    /** The tracking file, in the library itself. */
    public static final String TRACKING_FILE = "library.json";

    public static DurationStore instance;

    /** Guards pendingCount. */
    public static final Object countLock = new Object();
    public static int pendingCount = 0;

    public final Context context;
    /** Layout id to the seconds it last played. */
    public final Hashtable<Integer, Integer> layoutDurations = new Hashtable<>();
    /** Layout code to layout id, from the required-files list. */
    public final Hashtable<String, Integer> layoutCodes = new Hashtable<>();
    /** Adspace group to its current slot, and to the plays in that slot. */
    public final HashMap<String, Integer> adspaceSlots = new HashMap<>();
    public final HashMap<String, Integer> adspacePlayCounts = new HashMap<>();
    /** Tracked required files by saveAs. */
    public final HashMap<String, RequiredFile> files = new HashMap<>();
    /** When the required files were last checked (ms since the epoch). */
    public long lastChecked = 0L;

    private DurationStore(Context context)
    {
        this.context = context;
    }

    public static synchronized DurationStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DurationStore(context.getApplicationContext());
            instance.load();
        }
        return instance;
    }

    public static File getFile(Context context, String name)
    {
        return new File(getLibraryPath(context), name);
    }

    public static FileInputStream openFile(Context context, String name) throws FileNotFoundException
    {
        return new FileInputStream(getFile(context, name));
    }

    /**
     * The configured library folder; the app's files folder until the configuration is loaded.
     */
    public static String getLibraryPath(Context context)
    {
        if (Configuration.libraryPath == null && context != null)
        {
            return context.getFilesDir().getAbsolutePath();
        }
        return Configuration.libraryPath;
    }

    public static File getCertificateFile(Context context, String certType)
    {
        return getFile(context, "wifi." + certType);
    }

    /**
     * Copies a file bundled in the app's assets into the library, replacing any older copy.
     */
    public void copyAsset(Context context, String name)
    {
        File target = getFile(context, name);
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target))
        {
            ByteStreams.copy(in, out);
        }
        catch (IOException e)
        {
            LogManager.getLogger("XFA:Library").error("copyAsset: %s, e = %s", name, e.getMessage());
        }
    }

    /**
     * A file can be played when it is in the library and, if it is a tracked required file, its
     * download is complete (its MD5 checked against the CMS's).
     */
    public synchronized boolean isValidFile(Context context, String name)
    {
        if (name == null || name.isEmpty() || !getFile(context, name).isFile())
        {
            return false;
        }
        RequiredFile tracked = this.files.get(name);
        return tracked == null || tracked.complete;
    }

    /**
     * Marks a file as no longer valid (for example a layout that failed to parse), so it is not
     * scheduled and is fetched again on the next required-files check.
     */
    public synchronized void invalidate(String name)
    {
        RequiredFile tracked = this.files.get(name);
        LogManager.getLogger("XFA:Library").info("invalidate: %s, tracked: %s", name, tracked != null);
        if (tracked != null)
        {
            tracked.complete = false;
            save(this.context);
        }
    }

    public synchronized void markDownloaded(String saveAs, String md5)
    {
        RequiredFile tracked = this.files.get(saveAs);
        if (tracked == null)
        {
            tracked = new RequiredFile(this.context);
            tracked.id = saveAs;
            tracked.saveAs = saveAs;
            this.files.put(saveAs, tracked);
        }
        tracked.md5 = md5;
        tracked.complete = true;
    }

    /**
     * Deletes the file and forgets it.
     */
    public synchronized void removeFile(String saveAs)
    {
        File file = getFile(this.context, saveAs);
        if (file.exists() && !file.delete())
        {
            LogManager.getLogger("XFA:Library").error("removeFile: unable to delete %s", saveAs);
        }
        this.files.remove(saveAs);
    }

    public synchronized void add(String id, RequiredFile requiredFile)
    {
        this.files.put(id, requiredFile);
    }

    public synchronized void remove(String id)
    {
        this.files.remove(id);
    }

    /**
     * Writes the tracking to library.json.
     */
    public synchronized void save(Context context)
    {
        try
        {
            JSONObject state = new JSONObject();
            JSONArray tracked = new JSONArray();
            for (Map.Entry<String, RequiredFile> entry : this.files.entrySet())
            {
                RequiredFile file = entry.getValue();
                JSONObject item = new JSONObject();
                item.put("key", entry.getKey());
                item.put("id", file.id);
                item.put("type", file.type);
                item.put("md5", file.md5);
                item.put("path", file.path);
                item.put("saveAs", file.saveAs);
                item.put("regionId", file.regionId);
                item.put("mediaId", file.mediaId);
                item.put("size", file.size);
                item.put("layoutId", file.layoutId);
                item.put("layoutKey", file.layoutKey);
                item.put("complete", file.complete);
                item.put("fromLayout", file.fromLayout);
                tracked.put(item);
            }
            state.put("files", tracked);
            JSONObject durations = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : this.layoutDurations.entrySet())
            {
                durations.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            state.put("layoutDurations", durations);
            state.put("adspaceSlots", new JSONObject(this.adspaceSlots));
            state.put("adspacePlayCounts", new JSONObject(this.adspacePlayCounts));
            state.put("lastChecked", this.lastChecked);
            Files.write(state.toString().getBytes(StandardCharsets.UTF_8), getFile(context, TRACKING_FILE));
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:Library").error("save: e = %s", e.getMessage());
        }
    }

    private synchronized void load()
    {
        File file = getFile(this.context, TRACKING_FILE);
        if (!file.isFile())
        {
            return;
        }
        try
        {
            JSONObject state = new JSONObject(new String(Files.toByteArray(file), StandardCharsets.UTF_8));
            JSONArray tracked = state.optJSONArray("files");
            for (int i = 0; tracked != null && i < tracked.length(); i++)
            {
                JSONObject item = tracked.getJSONObject(i);
                RequiredFile requiredFile = new RequiredFile(this.context);
                requiredFile.id = item.optString("id", null);
                requiredFile.type = item.optString("type", null);
                requiredFile.md5 = item.optString("md5", null);
                requiredFile.path = item.optString("path", null);
                requiredFile.saveAs = item.optString("saveAs", null);
                requiredFile.regionId = item.optString("regionId", null);
                requiredFile.mediaId = item.optString("mediaId", null);
                requiredFile.size = item.optLong("size");
                requiredFile.layoutId = item.optInt("layoutId");
                requiredFile.layoutKey = item.optInt("layoutKey");
                requiredFile.complete = item.optBoolean("complete");
                requiredFile.fromLayout = item.optBoolean("fromLayout");
                this.files.put(item.getString("key"), requiredFile);
            }
            readInts(state.optJSONObject("adspaceSlots"), this.adspaceSlots);
            readInts(state.optJSONObject("adspacePlayCounts"), this.adspacePlayCounts);
            JSONObject durations = state.optJSONObject("layoutDurations");
            if (durations != null)
            {
                for (Iterator<String> keys = durations.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    this.layoutDurations.put(Integer.parseInt(key), durations.getInt(key));
                }
            }
            this.lastChecked = state.optLong("lastChecked");
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:Library").error("load: %s unreadable, starting afresh. e = %s", TRACKING_FILE, e.getMessage());
        }
    }

    private static void readInts(JSONObject source, Map<String, Integer> target) throws Exception
    {
        if (source == null)
        {
            return;
        }
        for (Iterator<String> keys = source.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            target.put(key, source.getInt(key));
        }
    }

    public static RequiredFile findRequiredFile(String saveAs) throws MissingFileException
    {
        DurationStore store = instance;
        RequiredFile file = null;
        if (store != null)
        {
            synchronized (store)
            {
                file = store.files.get(saveAs);
            }
        }
        if (file == null)
        {
            throw new MissingFileException("Not a required file: " + saveAs);
        }
        return file;
    }

    /**
     * Deletes library files: every one when all (the tracking included), otherwise those not named
     * in keepFiles and not the file of a layout id in keepLayouts. Files bundled with the app are
     * kept so the splash screen still runs.
     */
    public static void purge(Context context, ArrayList keepFiles, ArrayList keepLayouts, boolean all)
    {
        DurationStore store = getInstance(context);
        HashSet<String> keep = new HashSet<>(bundledFiles(context));
        if (!all)
        {
            for (Object name : keepFiles)
            {
                keep.add(String.valueOf(name));
            }
            for (Object layoutId : keepLayouts)
            {
                keep.add(layoutId + ".xlf");
            }
            keep.add(TRACKING_FILE);
        }

        File[] list = new File(getLibraryPath(context)).listFiles();
        if (list != null)
        {
            for (File file : list)
            {
                if (file.isFile() && !keep.contains(file.getName()))
                {
                    LogManager.getLogger("XFA:Library").debug("purge: deleting %s", file.getName());
                    file.delete();
                }
            }
        }

        synchronized (store)
        {
            if (all)
            {
                store.files.clear();
                store.lastChecked = 0L;
                // With rf.xml and schedule.xml gone the next collect must ask the CMS for both again.
                AppState.newRequiredFilesHash = "";
                AppState.newScheduleHash = "";
            }
            else
            {
                store.files.keySet().retainAll(keep);
            }
            store.save(context);
        }
    }

    public static int getPendingCount()
    {
        synchronized (countLock)
        {
            return pendingCount;
        }
    }

    /**
     * The last download has finished: the tracking is saved.
     */
    public static void finishDownloads(Context context)
    {
        DurationStore store = getInstance(context);
        store.save(context);
        LogManager.getLogger("XFA:Library").info("finishDownloads: %s files tracked", store.files.size());
    }

    /**
     * Settles an entry that needs no XMDS call: complete when its file is in the library (and, when
     * the entry has an MD5, the file matches it).
     */
    public static void processWithoutDownload(Context context, RequiredFile requiredFile)
    {
        File file = getFile(context, requiredFile.saveAs);
        if (file.isFile())
        {
            if (requiredFile.md5 == null || requiredFile.md5.isEmpty())
            {
                requiredFile.complete = true;
            }
            else
            {
                requiredFile.refreshStatus();
            }
        }
        DurationStore store = getInstance(context);
        synchronized (store)
        {
            store.files.put(requiredFile.saveAs, requiredFile);
        }
    }

    /**
     * True when the library folder can be written (and, on external storage, is mounted).
     */
    public static boolean isStorageAvailable()
    {
        String path = Configuration.libraryPath;
        if (path == null)
        {
            return false;
        }
        File folder = new File(path);
        if (Configuration.externalStorageInUse && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder)))
        {
            return false;
        }
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    /**
     * Tracks exactly the files of the new required-files list; files fetched for layouts stay
     * tracked, files no longer required are dropped.
     */
    public static void cleanUp(ArrayList<RequiredFile> requiredFiles)
    {
        DurationStore store = instance;
        if (store == null)
        {
            return;
        }
        synchronized (store)
        {
            HashMap<String, RequiredFile> kept = new HashMap<>();
            for (Map.Entry<String, RequiredFile> entry : store.files.entrySet())
            {
                if (entry.getValue().fromLayout)
                {
                    kept.put(entry.getKey(), entry.getValue());
                }
            }
            for (RequiredFile requiredFile : requiredFiles)
            {
                kept.put(requiredFile.saveAs, requiredFile);
            }
            store.files.clear();
            store.files.putAll(kept);
        }
    }

    public static void saveTimestamp(Context context)
    {
        DurationStore store = getInstance(context);
        synchronized (store)
        {
            store.lastChecked = System.currentTimeMillis();
            store.save(context);
        }
    }

    /**
     * Deletes library files nobody needs: not in keep, not listed in libraryFiles, not tracked
     * (unless includeTracked), and not one the player itself keeps there (schedule, lists,
     * tracking, bundled files, the splash replacement, certificates).
     */
    public static void tidyLibrary(Context context, ArrayList<String> keep, ArrayList libraryFiles, boolean includeTracked)
    {
        DurationStore store = getInstance(context);
        HashSet<String> needed = new HashSet<>(keep);
        for (Object name : libraryFiles)
        {
            needed.add(String.valueOf(name));
        }
        needed.addAll(Arrays.asList(TRACKING_FILE, "schedule.xml", "rf.xml"));
        needed.addAll(bundledFiles(context));
        if (Configuration.splashScreenReplacement != null)
        {
            needed.add(Configuration.splashScreenReplacement);
        }

        File[] list = new File(getLibraryPath(context)).listFiles();
        if (list == null)
        {
            return;
        }
        for (File file : list)
        {
            String name = file.getName();
            boolean tracked;
            synchronized (store)
            {
                tracked = store.files.containsKey(name);
            }
            // The ad exchange's downloads ("axe_" files) are not the CMS's to tidy
            if (!file.isFile() || needed.contains(name) || name.startsWith("wifi.") || name.startsWith("axe_") || (tracked && !includeTracked))
            {
                continue;
            }
            LogManager.getLogger("XFA:Library").debug("tidyLibrary: deleting %s", name);
            if (!file.delete())
            {
                LogManager.getLogger("XFA:Library").error("tidyLibrary: unable to delete %s", name);
            }
        }
    }

    private static ArrayList<String> bundledFiles(Context context)
    {
        ArrayList<String> names = new ArrayList<>();
        try
        {
            String[] assets = context.getAssets().list("");
            if (assets != null)
            {
                names.addAll(Arrays.asList(assets));
            }
        }
        catch (IOException e)
        {
            LogManager.getLogger("XFA:Library").error("bundledFiles: e = %s", e.getMessage());
        }
        return names;
    }

    /**
     * Moves an adspace group to a new slot; the play that moves it is the first in that slot.
     */
    public synchronized void setAdspaceSlot(int slot, String group)
    {
        this.adspaceSlots.put(group, slot);
        this.adspacePlayCounts.put(group, 1);
    }

    public synchronized void incrementAdspacePlays(String group)
    {
        Integer plays = this.adspacePlayCounts.get(group);
        this.adspacePlayCounts.put(group, plays == null ? 1 : plays + 1);
    }
}
