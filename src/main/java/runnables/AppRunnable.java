/*
 * Performs one DSDevices request chosen by kind, on whatever thread runs it. The owner supplies
 * the HTTP client and the post helper, and arg carries the APK file or the source value. Any
 * failure inside a known kind, including a bad cast of arg, ends in an error log rather than an
 * exception from run.
 */
package runnables;

import java.io.File;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import com.google.common.io.Files;

import device.control.DsDevicesClient;
import uk.org.galrivio.log.LogManager;

/**
 * DSDevices API calls made off the main thread: kind 9 installs an APK (POST /installApk with the
 * APK bytes), kind 10 switches the input source (POST /inputSource {"source": arg}).
 */
public final class AppRunnable implements Runnable
{
    public final Object owner;
    public final int kind;
    public final Object arg;

    public AppRunnable(Object owner, int kind, Object arg)
    {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run()
    {
        // The cast sits outside every try, so an owner that is not a DsDevicesClient makes run
        // throw ClassCastException.
        DsDevicesClient device = (DsDevicesClient) this.owner;

        switch (this.kind) {
            case 9:
                try {
                    File apk = (File) this.arg;
                    // The whole APK is read into memory as the request body before anything is
                    // sent.
                    Request request = new Request.Builder()
                        .url(new URL("http://127.0.0.1:45000/installApk"))
                        .post(RequestBody.create(Files.toByteArray(apk), MediaType.parse("application/vnd.android.package-archive")))
                        .build();

                    // The response is closed when the block ends, whether the status check passes
                    // or throws.
                    try (Response response = device.httpClient.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            // A non-2xx status becomes an exception so that the catch below logs
                            // it with the code.
                            throw new Exception("Unable to connect to DSDevices, status code = " + response.code());
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Dsda1").error("installApk: %s", e.getMessage());
                }
                break;

            case 10:
                try {
                    JSONObject source = new JSONObject();
                    source.put("source", this.arg);
                    device.post("/inputSource", source);
                } catch (Exception e) {
                    LogManager.getLogger("Dsda1").error("screenInputSource: %s", e.getMessage());
                }
                break;

            default:
                LogManager.getLogger("Dsda1").error("run: unknown kind %s", this.kind);
                break;
        }
    }
}
