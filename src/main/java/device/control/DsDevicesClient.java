/*
 * Controls a DSDevices player by calling its HTTP API on local port 45000, using fetch for GET
 * requests and post for JSON bodies, and each of them throws on a non-2xx status. Screen on,
 * screen off, screenshot and reboot are each handed to a CommandTask on a new single-thread
 * executor. APK installs and input source changes go the same way through AppRunnable, so these
 * public methods return before the work is finished. The serial number is fetched on background
 * threads and cached for callers on the main thread. OTA updates are passed to the DSDevices
 * updater activity through an intent.
 */
package device.control;

import runnables.AppRunnable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import hardware.Worker;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;

/**
 * Device control for DSDevices players through the local DSDevices API.
 */
public final class DsDevicesClient extends Worker
{
  /**
   * Written only by getMacAddress after a successful fetch, and null until then.
   */
  public String serialNumberCache;

  public final Context context;

  /**
   * Shared by fetch, post and the screenshot branch of CommandTask, so every call to the local API
   * uses the shorter connect timeout.
   */
  public final OkHttpClient httpClient;

  public DsDevicesClient(Context context)
  {
    super(context);
    this.context = context;

    // Create client with 2 second connect timeout, for use in all REST calls via this DS API
    httpClient = AppState.httpClient.newBuilder()
      .connectTimeout(2, TimeUnit.SECONDS)
      .build();
  }

  @Override
  public final boolean takeScreenshot()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    {
      // Screen shots on DSDevices can be taken from API level 34 upward
      LogManager.getLogger("Dsda1").error("takeScreenshot: not supported");
      return false;
    }

    LogManager.getLogger("Dsda1").info("takeScreenshot");

    // Returning true means only that the task was queued; a failed screenshot is logged inside
    // CommandTask and is not reported here.
    Executors.newSingleThreadExecutor().execute(new CommandTask(this, 1));
    return true;
  }

  public final String fetch(String path) throws Exception
  {
    Request request = new Request.Builder()
      .url(new URL("http://127.0.0.1:45000".concat(path)))
      .build();

    try (Response response = this.httpClient.newCall(request).execute())
    {
      int status = response.code();
      // The body is read before the status check, so on failure it is thrown away and only the
      // status code goes into the exception.
      String body = response.body() != null ? response.body().string() : "";

      if (response.isSuccessful())
        return body;
      else
        throw new Exception("Unable to connect to DSDevices, status code = " + status);
    }
  }

  /**
   * Posts the given JSON object to the given API path
   */
  public final void post(String path, JSONObject json) throws Exception
  {
    MediaType mediaType = MediaType.parse("application/json");
    RequestBody body = RequestBody.create(json.toString(), mediaType);

    Request request = new Request.Builder()
      .url(new URL("http://127.0.0.1:45000".concat(path)))
      .post(body)
      .build();

    try (Response response = this.httpClient.newCall(request).execute())
    {
      int status = response.code();

      // The body is read to its end and discarded, so callers of post learn only whether the call
      // succeeded.
      if (response.body() != null)
        response.body().string();

      if (!response.isSuccessful())
        throw new Exception("Unable to connect to DSDevices, status code = " + status);
    }
  }

  @Override
  public final String getMacAddress()
  {
    // Network calls are not allowed on the main thread, so return
    // the cached value there
    if (Looper.getMainLooper().isCurrentThread())
      return this.serialNumberCache;

    try
    {
      this.serialNumberCache = fetch("/serialNumber");
      return this.serialNumberCache;
    }
    catch (Exception e)
    {
      LogManager.getLogger("Dsda1").error("getMacAddress: %s", e.getMessage());
      // A failed fetch returns null but leaves any earlier cached value in place for main-thread
      // callers.
      return null;
    }
  }

  @Override
  public final String getSerialNumber()
  {
    // Returns whatever getMacAddress returns, so it gives the cached value on the main thread and
    // null after a failed fetch.
    return getMacAddress();
  }

  @Override
  public final boolean isManaged()
  {
    return true;
  }

  @Override
  public final void installApk(File file, boolean unused)
  {
    LogManager.getLogger("Dsda1").info("installApk: %s", file.toString());

    // Below Android O this returns without installing and without telling the caller.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    {
      LogManager.getLogger("Dsda1").error("installApk: unexpected Android version");
      return;
    }

    Executors.newSingleThreadExecutor().execute(new AppRunnable(this,
            9,
            file));
  }

  @Override
  public final void installOta(File file)
  {
    LogManager.getLogger("Dsda1").info("installOta: %s", file.toString());

    // Hand the update file over to the DSDevices updater
    Uri fileUri = Uri.fromFile(file);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName("com.dsdevices.updater", "com.dsdevices.updater.UpdatesActivity"));
    // Replaces the ACTION_VIEW set in the constructor, so the intent carries the updater's own
    // action.
    intent.setAction("com.dsdevices.UPDATE_DELEGATION");
    intent.putExtra("updateFileUri", fileUri.toString());
    // Needed to start an activity from a context that is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  public final void reboot()
  {
    LogManager.getLogger("Dsda1").debug("reboot");

    // Action 3 falls into the default branch of CommandTask.run, which calls fetch on /reboot.
    Executors.newSingleThreadExecutor().execute(new CommandTask(this, 3));
  }

  @Override
  public final void setScreenInputSource(String source)
  {
    LogManager.getLogger("Dsda1").debug("screenInputSource");

    Executors.newSingleThreadExecutor().execute(new AppRunnable(this,
            10,
            source));
  }

  @Override
  public final void screenOff()
  {
    LogManager.getLogger("Dsda1").debug("screenOff");

    Executors.newSingleThreadExecutor().execute(new CommandTask(this, 2));
  }

  @Override
  public final void screenOn()
  {
    LogManager.getLogger("Dsda1").debug("screenOn");

    Executors.newSingleThreadExecutor().execute(new CommandTask(this, 0));
  }
}
