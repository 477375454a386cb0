/*
 * Runs one of two deferred jobs chosen by kind. Kind 0 gathers device details, saved server
 * settings and localised interface strings into one JSON object and passes it to a JavaScript
 * function in the configuration activity's WebView. Any other kind uploads an APK file to a local
 * HTTP install endpoint through the client's HTTP client. Failures in either job are logged and
 * not rethrown.
 */
package app.runnables;

import android.net.wifi.WifiManager;

import com.signage.rjoqhcmffp.R;

import hardware.Worker;

import k6.AminoClient;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

import app.layout.CriteriaManager;

/**
 * target and argument are cast per kind, so a mismatched pair fails with ClassCastException. Kind
 * 0 is handled explicitly, and every other kind runs the install.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Sent as the disableImages value for kind 0, and used as the reinstall switch for the
     * install.
     */
    public final boolean disableImages;
    /**
     * A Worker for kind 0 and the APK File for the install.
     */
    public final Object argument;

    public DeferredTask(
        Object target,
        int kind,
        Object argument,
        boolean disableImages) {
        this.kind = kind;
        this.target = target;
        this.disableImages = disableImages;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch(kind) {
            case 0:
                CriteriaManager manager = (CriteriaManager) target;
                final Worker worker = (Worker) argument;
                ConfigActivity activity = (ConfigActivity) (manager.store);

                JSONObject jsState = new JSONObject();
                try {
                    android.net.wifi.WifiManager wifiManager =
                        (android.net.wifi.WifiManager) activity.getApplicationContext().getApplicationContext().getSystemService(
                            android.content.Context.WIFI_SERVICE);
                    String ssid =
                        wifiManager.getConnectionInfo().getSSID();

                    // Android reports "<unknown ssid>" when the network name is not available, and
                    // the page is shown N/A instead.
                    if (Objects.equals(ssid, "<unknown ssid>")) {
                        ssid = "N/A";
                    }

                    jsState.put("disableImages", disableImages);
                    jsState.put(
                        "version",
                        AppState.getVersionName(
                            activity.getApplicationContext().getApplicationContext()));

                    // The date is the device's local time, formatted with the shared configuration
                    // formatter.
                    LocalDateTime now = new LocalDateTime();
                    jsState.put("date", Configuration.dateTimeFormatter.print(now));
                    jsState.put("wifi", ssid);
                    jsState.put("mac", worker.getMacAddress());
                    jsState.put("ip", worker.getIpAddress());

                    jsState.put("cmsAddress", Configuration.serverAddress);
                    jsState.put("cmsKey", Configuration.serverKey);
                    jsState.put("displayName", Configuration.displayName);

                    // Each key matches the name of its string resource, and the values are read
                    // from the activity, so they follow its current locale.
                    JSONObject trans = new JSONObject();
                    trans.put(
                        "prefs_cms_desc_extended",
                        activity.getString(R.string.prefs_cms_desc_extended));
                    trans.put("prefs_cms_key", activity.getString(R.string.prefs_cms_key));
                    trans.put(
                        "prefs_cms_key_desc_extended",
                        activity.getString(R.string.prefs_cms_key_desc_extended));
                    trans.put(
                        "title_activity_cms_connect",
                        activity.getString(R.string.title_activity_cms_connect));
                    trans.put(
                        "wizard_action_connect",
                        activity.getString(R.string.wizard_action_connect));
                    trans.put(
                        "wizard_action_main_heading",
                        activity.getString(R.string.wizard_action_main_heading));
                    trans.put(
                        "wizard_action_connect_short",
                        activity.getString(R.string.wizard_action_connect_short));
                    trans.put(
                        "wizard_error_incorrect_url",
                        activity.getString(R.string.wizard_error_incorrect_url));
                    trans.put(
                        "wizard_error_field_required",
                        activity.getString(R.string.wizard_error_field_required));
                    trans.put(
                        "wizard_cms_displayName_title",
                        activity.getString(R.string.wizard_cms_displayName_title));
                    trans.put(
                        "wizard_cms_displayName_desc",
                        activity.getString(R.string.wizard_cms_displayName_desc));
                    trans.put(
                        "wizard_code_heading",
                        activity.getString(R.string.wizard_code_heading));
                    trans.put(
                        "wizard_code_main_heading",
                        activity.getString(R.string.wizard_code_main_heading));
                    trans.put(
                        "wizard_code_failure_heading",
                        activity.getString(R.string.wizard_code_failure_heading));
                    trans.put(
                        "wizard_code_failure",
                        activity.getString(R.string.wizard_code_failure));
                    trans.put(
                        "wizard_code_help_text",
                        activity.getString(R.string.wizard_code_help_text));
                    trans.put(
                        "wizard_code_hide",
                        activity.getString(R.string.wizard_code_hide));
                    trans.put(
                        "wizard_code_show_advanced",
                        activity.getString(R.string.wizard_code_show_advanced));
                    trans.put(
                        "wizard_code_retry",
                        activity.getString(R.string.wizard_code_retry));
                    trans.put(
                        "wizard_register_loop_heading",
                        activity.getString(R.string.wizard_register_loop_heading));
                    trans.put(
                        "status_version",
                        activity.getString(R.string.status_version));

                    jsState.put("trans", trans);

                    // JSONObject.toString yields a JSON literal that is also a valid JavaScript
                    // object literal, so it is spliced in directly as the call's argument. loadUrl
                    // with the javascript: scheme runs it in the page already loaded. WebView
                    // calls must come from the thread that created the view.
                    String js = "javascript:initialiseFromAndroid(" + jsState + ")";
                    activity.webView.loadUrl(js);
                } catch (JSONException e) {
                    LogManager.getLogger("ConfigActivity")
                              .warn(
                                  "onLoaded: JSON error setting config");
                }
                break;
            default:
                File apk = (File) argument;
                AminoClient client = (AminoClient) target;

                // The option parameter is left without a value unless the flag is set, which gives
                // option=reinstall.
                String endpoint = "http://localhost:8090/api/v2/system/application/install?option=";
                if (this.disableImages) {
                    endpoint += "reinstall";
                }

                try {
                    URL url = new URL(endpoint);
                    // The whole APK is read into memory and sent as the POST body with the Android
                    // package media type.
                    Request request = new Request.Builder().url(url).post(
                        RequestBody.create(
                            Files.readAllBytes(apk.toPath()),
                            MediaType.parse("application/vnd.android.package-archive"))).build();

                    // try-with-resources closes the response and frees its connection. A status
                    // outside 200 to 299 becomes an exception, which, like a network or file
                    // error, is only logged.
                    try (Response response = client.client.newCall(request).execute()) {
                        int code = response.code();

                        if (!response.isSuccessful()) {
                            throw new Exception(
                                "Unable to connect to Amino EELM, status code = " + code);
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Amino").warn(
                        "installApk: %s",
                        e.getMessage());
                }

                break;
        }
    }
}
