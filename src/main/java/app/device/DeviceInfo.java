/*
 * Builds the JSON status snapshot sent to the CMS from shared state read at call time. That state
 * is the static screen size, the AppState statuses, storage figures for the library folder and the
 * device description from XmdsBase. One instance holds the application context.
 */
package app.device;

import android.content.Context;
import android.os.StatFs;

import com.google.common.base.Strings;

import org.json.JSONException;
import org.json.JSONObject;

import app.zalsanex.request.XmdsBase;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

/**
 * The display's status details sent to the CMS with each collect cycle.
 */
public final class DeviceInfo
{
    /** Display size, cached by the DisplayManager when it starts. */
    public static int screenWidth;
    public static int screenHeight;

    private static DeviceInfo instance;

    public final Context context;

    private DeviceInfo(Context context)
    {
        this.context = context;
    }

    public static synchronized DeviceInfo getInstance(Context context)
    {
        // Only the first call's context is kept; later context arguments are ignored.
        if (instance == null) {
            instance = new DeviceInfo(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Screen size, connection/schedule/download status, current layout, library storage and the
     * device description.
     */
    public JSONObject getInfo() throws JSONException
    {
        JSONObject info = new JSONObject();
        // Both stay 0 until the DisplayManager has stored the display size.
        info.put("width", screenWidth);
        info.put("height", screenHeight);
        info.put("connectionStatus", AppState.connectionStatus);
        info.put("scheduleStatus", AppState.scheduleStatus);
        info.put("requiredFilesStatus", AppState.requiredFilesStatus);
        info.put("currentLayoutId", AppState.currentLayoutId);

        // A null or empty library path falls back to the app's internal files directory.
        String path = Strings.isNullOrEmpty(Configuration.libraryPath)
            ? this.context.getFilesDir().getPath()
            : Configuration.libraryPath;
        StatFs statFs = new StatFs(path);
        // Figures in bytes for the whole filesystem holding the path, not the size of the library
        // folder.
        info.put("availableSpace", statFs.getAvailableBytes());
        info.put("totalSpace", statFs.getTotalBytes());

        // An empty description leaves deviceInfo out. Any other text must be a JSON object, or the
        // JSONObject constructor throws JSONException to the caller.
        String device = XmdsBase.getDeviceInfo();
        if (!device.isEmpty()) {
            info.put("deviceInfo", new JSONObject(device));
        }

        return info;
    }
}
