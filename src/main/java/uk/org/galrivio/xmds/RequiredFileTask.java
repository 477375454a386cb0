/*
 * Fetches one required file from the CMS web service, on the thread that runs it. Type 0 downloads
 * in chunks by alternating downloadChunk and advanceChunk until the file is complete. It then
 * checks the file's MD5 and records the result in the DurationStore library. Other types fetch a
 * resource or layout JSON in one call, write it into the library and queue each media file the
 * JSON lists as a new type-0 task. Both paths first wait on the shared lock and decrement
 * DurationStore.pendingCount under countLock; the task that brings the count to zero finishes the
 * batch and posts ScheduleEvent.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.zalsanex.request.XmdsBase;
import app.zalsanex.request.XmdsException;
import de.greenrobot.event.EventBus;
import data.LogEntry;
import app.events.OverlayCheckEvent;
import app.events.ScheduleEvent;
import app.events.WidgetDataAvailableEvent;
import uk.org.galrivio.log.LogManager;
import app.layout.DurationStore;
import client.XmdsClientFactory;

/**
 * Runnable instances to cope with Get File and Get Resource calls
 */
public final class RequiredFileTask implements Runnable
{
    public final Context context;
    public final RequiredFile requiredFile;
    /**
     * 0 selects the chunked download in run; any other value takes the single-request resource or
     * layout JSON path.
     */
    public final int type;
    /**
     * Must be assigned before run, which synchronizes on it briefly to wait until its current
     * holder releases it.
     */
    public Dispatcher lock;

    /**
     * Get File Task constructor
     */
    public RequiredFileTask(Context context, RequiredFile requiredFile, int type)
    {
        this.type = type;
        this.context = context;
        this.requiredFile = requiredFile;
    }

    /**
     * Get Resource Task constructor
     */
    public RequiredFileTask(Context context, int layoutId, String regionId, String mediaId, String saveAs)
    {
        // Type 1 sends this task to the single-request branch of run.
        this.type = 1;
        this.context = context;

        // Set up a fake required file object
        this.requiredFile = new RequiredFile(context);
        this.requiredFile.type = "resource";
        this.requiredFile.layoutId = layoutId;
        this.requiredFile.regionId = regionId;
        this.requiredFile.mediaId = mediaId;
        this.requiredFile.saveAs = saveAs;
    }

    /** Work */
    @Override
    public final void run()
    {
        switch (type)
        {
            case 0:
                // Wait until the lock is free.
                synchronized (lock)
                {
                }

                requiredFile.downloading = true;
                try {
                    // Check if the range request has completed successfully.
                    while (!requiredFile.complete) {

                        // Make the range request and advance to the next chunk.
                        downloadChunk();
                        // Example with size 2500 and chunk size 1000 from offset 0: bytes 0–999
                        // and 1000–1999 are fetched, then the chunk size shrinks to 500 for
                        // 2000–2499 and complete becomes true. A failing chunk throws and leaves
                        // the loop through the catch blocks below.
                        advanceChunk();
                    }

                    requiredFile.downloading = false;

                    // Download has returned all chunks, check that the file MD5 matches our expectations.
                    final String actualMd5 = RequiredFile.calculateMd5(DurationStore.getFile(context, requiredFile.saveAs));
                    DurationStore library = DurationStore.getInstance(context);

                    // complete is already true after the loop, so only this MD5 comparison decides
                    // the final state.
                    if (actualMd5.equalsIgnoreCase(requiredFile.md5)) {

                        // MD5 OK
                        requiredFile.complete = true;
                        library.markDownloaded(requiredFile.saveAs, requiredFile.md5);
                    }
                    else {
                        LogManager.getLogger("XFA:GetFile").error("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]", requiredFile.saveAs, actualMd5, requiredFile.md5);

                        // MD5 mismatch
                        library.removeFile(requiredFile.saveAs);
                        // Resetting complete marks the file as still required once its content has
                        // been removed.
                        requiredFile.complete = false;
                    }

                    // Save the running tally for required files.
                    library.save(context);
                } catch (XmdsException e) {
                    // When either exception path is taken, the library tally is not saved for this
                    // run.
                    Dispatcher.report(new LogEntry(context, "XFA:GetFile", e.errorMessage), true);
                } catch (Exception e) {
                    Dispatcher.report(new LogEntry(context, 2, "XFA:GetFile", e.getMessage()), true);
                }

                // Let the layout expiry know
                if (Configuration.expireModifiedLayouts && requiredFile.type.equals("layout")) {

                    try {
                        // The layout id is parsed as an int; a non-numeric id skips the event.
                        EventBus.getDefault().post(new OverlayCheckEvent(Integer.parseInt(requiredFile.id)));
                    } catch (NumberFormatException e) {
                        // Do nothing
                    }
                }

                // Decrement the running count and check if we are the last task to execute.
                requiredFile.downloading = false;

                int pending;
                // The decrement and the read happen together under countLock, so the task that
                // brings the count to zero or below sees that value; the finishing work then runs
                // outside the lock.
                synchronized (DurationStore.countLock)
                {
                    DurationStore.pendingCount--;
                    pending = DurationStore.pendingCount;
                }

                // Reached after success and failure alike, since every queued download counts
                // against pendingCount.
                if (pending <= 0)
                {
                    DurationStore.finishDownloads(context);

                    EventBus.getDefault().post(new ScheduleEvent());
                }

                break;

                /** RequiredFileTask - Get Resource */
            default:

                try {
                    // Wait until the lock is free.
                    synchronized (lock)
                    {
                    }

                    // Mark as downloading
                    requiredFile.downloading = true;

                    // Only resources and layout JSON are fetched here
                    if (needsDownload()) {

                        try {
                            String response = "";

                            // Resources are requested by region, layout and media id, and layout
                            // JSON by layoutKey; any other type is only logged by the catch below,
                            // not reported.
                            if (requiredFile.type.equalsIgnoreCase("resource")) {
                                XmdsBase webService = XmdsClientFactory.getClient(context);
                                response = webService.getResource(requiredFile.regionId, requiredFile.layoutId, requiredFile.mediaId);
                            } else if (requiredFile.isLayoutJson()) {

                                XmdsBase webService = XmdsClientFactory.getClient(context);
                                response = webService.getData(requiredFile.layoutKey);
                            } else {
                                throw new Exception("Unknown type of required file: " + requiredFile.type);
                            }

                            // Write the response to the library.
                            requiredFile.downloading = false;
                            // saveAs must resolve inside the library before anything is written,
                            // so a name such as "../x" is rejected.
                            if (!isInsideLibrary(requiredFile.saveAs)) {
                                throw new Exception("File name outside of library: " + requiredFile.saveAs);
                            }
                            File file = DurationStore.getFile(context, requiredFile.saveAs);
                            // Files.write replaces any existing content; getBytes uses the
                            // platform default charset.
                            Files.write(response.getBytes(), file);
                            requiredFile.complete = true;

                            // Widgets showing this widget's data are told it is new
                            if (requiredFile.isLayoutJson()) {
                                WidgetDataAvailableEvent available = new WidgetDataAvailableEvent();
                                available.widgetId = requiredFile.layoutKey + "";
                                EventBus.getDefault().post(available);
                            }

                            // Queue any files listed in the response
                            if (requiredFile.isLayoutJson()) {

                                // Expected shape: an object with an optional "files" array whose
                                // entries hold id, size, md5, path and saveAs; a missing key makes
                                // getString or getLong throw, which ends the loop through the
                                // catch.
                                JSONObject layoutDetails = new JSONObject(response);

                                if (layoutDetails.has("files")) {
                                    JSONArray files = layoutDetails.getJSONArray("files");
                                    for (int i=0; i < files.length(); i++) {
                                        JSONObject fileEntry = files.getJSONObject(i);

                                        // This local requiredFile shadows the field for the rest
                                        // of the loop body; after the loop the name refers to this
                                        // task's own file again.
                                        RequiredFile requiredFile = new RequiredFile(context.getApplicationContext());
                                        requiredFile.fromLayout = true;
                                        requiredFile.id = fileEntry.getString("id");
                                        requiredFile.type = "media";
                                        requiredFile.size = fileEntry.getLong("size");
                                        requiredFile.md5 = fileEntry.getString("md5");
                                        requiredFile.path = fileEntry.getString("path");
                                        requiredFile.saveAs = fileEntry.getString("saveAs");

                                        if (!isInsideLibrary(requiredFile.saveAs)) {
                                            LogManager.getLogger("XFA:RetrieveRemoteResource").error("run: File name outside of library: %s", requiredFile.saveAs);
                                            continue;
                                        }

                                        // Only entries still incomplete after refreshStatus are
                                        // added to the library and queued.
                                        requiredFile.refreshStatus();

                                        // Send these off to the dispatcher
                                        if (!requiredFile.complete) {
                                            // Tracked as fetched for a layout, and downloaded in chunks
                                            // like the other media files.
                                            DurationStore.getInstance(context).add(requiredFile.saveAs, requiredFile);
                                            // Queued as type 0, so each goes through the chunked
                                            // download, the MD5 check and the pendingCount
                                            // decrement of the first branch.
                                            Dispatcher.queueRequiredFile(
                                                new RequiredFileTask(
                                                    context.getApplicationContext(), requiredFile, 0));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogManager.getLogger("XFA:RetrieveRemoteResource").error("run: Unable to get: %s, e = %s", requiredFile.saveAs, e.getMessage());
                        }
                    } else {
                        // Types that needsDownload rejects go to DurationStore without any web
                        // request.
                        DurationStore.processWithoutDownload(context, requiredFile);
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:RetrieveRemoteResource").error("run: e = %s", e.getMessage());
                    Dispatcher.report(new LogEntry(context, "RetrieveRemoteResource - Run", e.getMessage()), true);
                }

                // Let the layout expiry know
                try {
                    // downloading is still true here when the fetch or the library check threw
                    // before it was cleared, so no overlay check is posted after such a failure.
                    if (!requiredFile.downloading && Configuration.expireModifiedLayouts && requiredFile.type.equalsIgnoreCase("layout")) {
                        EventBus.getDefault().post(new OverlayCheckEvent(Integer.parseInt(requiredFile.id)));
                    }
                } catch (NumberFormatException e) {
                    // Do nothing
                }

                // No longer file downloading
                requiredFile.downloading = false;

                // Files with a null or empty id leave pendingCount unchanged and compare against
                // the current count instead.
                int remaining = DurationStore.getPendingCount();
                if (!Strings.isNullOrEmpty(requiredFile.id)) {
                    // Decrement the running count.
                    synchronized (DurationStore.countLock)
                    {
                        DurationStore.pendingCount--;
                        remaining = DurationStore.pendingCount;
                    }
                }

                // If this is the last task, finish up
                if (!requiredFile.isLayoutJson() && remaining <= 0)
                {
                    // Reached only by tasks that are not layout JSON; a layout JSON task leaves
                    // finishing to the media tasks it queued.
                    DurationStore.finishDownloads(context);

                    EventBus.getDefault().post(new ScheduleEvent());
                }

                break;
        }
    }

    private static boolean isInsideLibrary(String name) throws IOException
    {
        if (name == null)
        {
            return false;
        }

        // Both paths are canonicalized, resolving ".." and symbolic links, before they are
        // compared; a null libraryPath resolves to the current working directory.
        File base = new File(Strings.nullToEmpty(Configuration.libraryPath)).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();

        // Walks up the target's ancestors looking for the base. With base /lib, "a/b.mp4" gives
        // /lib/a/b.mp4, whose ancestor /lib matches. "../x" gives /x, whose only ancestor / does
        // not. An empty name gives /lib itself, which has no ancestor equal to /lib.
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile())
        {
            if (parent.equals(base))
            {
                return true;
            }
        }

        return false;
    }

    public boolean needsDownload()
    {
        // True for layout JSON and for type "resource" in any case; other types skip the web
        // request in run.
        return requiredFile.isLayoutJson() || requiredFile.type.equalsIgnoreCase("resource");
    }

    public void advanceChunk()
    {
        if (this.requiredFile.type.equals("layout"))
        {
            // Layouts are fetched in a single request.
            this.requiredFile.complete = true;
            return;
        }
        else
        {
            // The offset moves past the chunk just written; when fewer bytes than one chunk
            // remain, chunkSize shrinks to the remainder.
            this.requiredFile.chunkOffset = this.requiredFile.chunkOffset + this.requiredFile.chunkSize;

            // A strict comparison: when the offset lands exactly on size, nothing is left and the
            // file is complete.
            if (this.requiredFile.size > this.requiredFile.chunkOffset)
            {
                long remainingBytes = this.requiredFile.size - this.requiredFile.chunkOffset;

                if (remainingBytes < this.requiredFile.chunkSize)
                {
                    this.requiredFile.chunkSize = remainingBytes;
                }

                // Complete = false. The "while" loop continues.
            }
            else
            {
                // All chunks have been requested.
                this.requiredFile.complete = true;
            }
        }
    }

    public void downloadChunk() throws Exception
    {
        // Get the lovely bits of the resource.
        final XmdsBase webService = XmdsClientFactory.getClient(this.context);
        final byte[] xmdsResponse;

        // Dependencies are requested by dependency type and id; everything else by a file name.
        if (this.requiredFile.type.equalsIgnoreCase("dependency"))
        {
            xmdsResponse =
                webService.getDependency(this.requiredFile.dependencyType, this.requiredFile.id, this.requiredFile.chunkOffset,
                    this.requiredFile.chunkSize);
        }
        else
        {
            // XMDS version 3 identifies a file by saveAs; other versions by its id.
            String uniqueFilename =
                webService.getXmdsVersion() == 3 ? this.requiredFile.saveAs : this.requiredFile.id + "";
            xmdsResponse =
                webService.getFile(uniqueFilename, this.requiredFile.type, this.requiredFile.chunkOffset, this.requiredFile.chunkSize);
        }

        // An empty reply throws, which ends the chunk loop in run through its catch blocks.
        if (xmdsResponse.length == 0)
        {
            throw new Exception("Empty response from web service");
        }

        // Resume the run. Write the byte array to the partial download.
        if (!isInsideLibrary(this.requiredFile.saveAs))
        {
            throw new Exception("File name outside of library: " + this.requiredFile.saveAs);
        }
        File partialFile = DurationStore.getFile(this.context, this.requiredFile.saveAs);
        // Appends when the offset is past zero; the first chunk truncates the file, so partial
        // content from an earlier attempt is discarded.
        try (FileOutputStream out = new FileOutputStream(partialFile, this.requiredFile.chunkOffset > 0))
        {
            out.write(xmdsResponse);
        }
    }

}
