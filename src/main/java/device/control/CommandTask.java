/*
 * Runs one device command on a background thread, chosen by the action code given at construction.
 * Codes 0 and 2 each post two CEC command strings in turn to the local API's /cec path through the
 * client's post method. Code 1 downloads a screenshot and hands the decoded bitmap to the
 * dispatcher, and every other code requests a reboot through fetch. Each branch catches its own
 * exceptions and only logs them, so run never throws and the caller is not told of a failure.
 */
package device.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.DispatchTask;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Implements the API commands without blocking the main thread
 */
public final class CommandTask implements Runnable
{
  /**
   * Selects the branch in run; DsDevicesClient passes 0 for screen on, 1 for screenshot, 2 for
   * screen off and 3 for reboot.
   */
  public final int action;
  public final DsDevicesClient device;

  public CommandTask(DsDevicesClient device, int action)
  {
    this.action = action;
    this.device = device;
  }

  @Override
  public final void run()
  {
    switch (this.action)
    {
      // Screen on
      case 0:
      {
        try
        {
          JSONObject tvCommand = new JSONObject();
          tvCommand.put("command", "40:04");
          // If this post throws, the second command below is skipped and only the error is logged.
          device.post("/cec", tvCommand);
          JSONObject broadcastCommand = new JSONObject();
          broadcastCommand.put("command", "F0:04");
          device.post("/cec", broadcastCommand);
        }
        catch (Exception e)
        {
          LogManager.getLogger("Dsda1").error("screenOn: %s", e.getMessage());
        }
        return;
      }

      // Screenshot
      case 1:
      {
        try
        {
          // Builds its own request rather than calling fetch, because fetch reads the body into a
          // String while the image must be decoded from the byte stream.
          Request request = new Request.Builder()
            .url(new URL("http://127.0.0.1:45000/takeScreenshot"))
            .build();

          try (Response response = device.httpClient.newCall(request).execute())
          {
            int status = response.code();

            if (!response.isSuccessful() || response.body() == null)
              throw new Exception("Unable to connect to DSDevices API, status code = " + status);

            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream(), null,
                    new BitmapFactory.Options());
            // The bitmap is decoded inside the try-with-resources block, before the response is
            // closed and its stream ends.
            Dispatcher.submit(new DispatchTask(device.context, bitmap));
          }
        }
        catch (Exception e)
        {
          LogManager.getLogger("Dsda1").error("takeScreenshot: unable to take screenshot, e = %s", e.getMessage());
        }
        return;
      }

      // Screen off
      case 2:
      {
        try
        {
          JSONObject tvCommand = new JSONObject();
          tvCommand.put("command", "40:36");
          device.post("/cec", tvCommand);
          JSONObject broadcastCommand = new JSONObject();
          broadcastCommand.put("command", "F0:36");
          device.post("/cec", broadcastCommand);
        }
        catch (Exception e)
        {
          LogManager.getLogger("Dsda1").error("screenOff: %s", e.getMessage());
        }
        return;
      }

      // Reboot
      default:
      {
        try
        {
          // The body that fetch returns is not used here; only a failed status or a connection
          // error gets logged.
          device.fetch("/reboot");
        }
        catch (Exception e)
        {
          LogManager.getLogger("Dsda1").error("reboot: %s", e.getMessage());
        }
        return;
      }
    }
  }
}
