package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

import app.device.AppUtils;
import app.layout.DurationStore;
import data.LogEntry;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * Installs a newer player APK: extras apkLocation (a library file name or a URL) and
 * apkVersionCode.
 */
public class InstallService extends IntentService
{
    private static final String TAG = "XFA:InstallService";

    public InstallService()
    {
        super(InstallService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();

        if (intent == null) {
            return;
        }

        String apkLocation = intent.getStringExtra("apkLocation");
        int apkVersionCode = intent.getIntExtra("apkVersionCode", 0);

        if (Strings.isNullOrEmpty(apkLocation)) {
            Dispatcher.report(new LogEntry(context, TAG, "Install requested without an APK location"), true);
            return;
        }

        if (apkVersionCode <= AppState.getVersionCode(context)) {
            Dispatcher.report(new LogEntry(context, 2, TAG, "Version " + apkVersionCode + " is not newer than the installed " + AppState.getVersionCode(context) + ", not installing"), true);
            return;
        }

        try {
            File apk;

            if (apkLocation.startsWith("http://") || apkLocation.startsWith("https://")) {
                apk = DurationStore.getFile(context, "update_" + apkVersionCode + ".apk");

                try (Response response = AppState.httpClient.newCall(new Request.Builder().url(apkLocation).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new Exception("download returned status " + response.code());
                    }

                    Files.write(response.body().bytes(), apk);
                }
            } else {
                apk = DurationStore.getFile(context, apkLocation);
            }

            if (!apk.isFile()) {
                throw new Exception("APK not found: " + apk.getPath());
            }

            Dispatcher.report(new LogEntry(context, 2, TAG, "Installing version " + apkVersionCode + " from " + apk.getName()), true);

            AppUtils.getInstance(context).device.installApk(apk, true);
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(context, TAG, "Unable to install the update: " + e.getMessage()), true);
        }
    }
}
