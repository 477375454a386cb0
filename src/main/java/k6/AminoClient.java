/*
 * Amino device control: an APK install is queued on a single-thread executor, so installs run one
 * at a time off the caller's thread.
 */
package k6;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import app.runnables.DeferredTask;
import hardware.Worker;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;

/**
 * Device control for Amino players: installs go to the local EELM install API.
 */
public final class AminoClient extends Worker
{
    public final OkHttpClient client;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AminoClient(Context context)
    {
        super(context);
        // Takes its HTTP client from AppState.httpClient.
        this.client = AppState.httpClient;
    }

    @Override
    public void installApk(File file, boolean reinstall)
    {
        LogManager.getLogger("Amino").info("installApk: %s", file.toString());

        // Returns at once; the install itself runs later on the executor.
        this.executor.execute(new DeferredTask(this, 1, file, reinstall));
    }
}
