/*
 * Works on the IntentService worker thread and takes two kinds of intent. An install request is
 * checked for a location and a newer version code, its APK is downloaded or looked up in the
 * library, and the file is handed to the device helper. An INSTALL_RESULT intent from
 * PackageInstaller either starts the system's confirmation screen or logs the outcome. Every
 * refusal, failure and success is reported through Dispatcher.
 */
package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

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

    /** Action of the result a PackageInstaller session sends back. */
    public static final String INSTALL_RESULT = "uk.org.galrivio.update.INSTALL_RESULT";

    public InstallService()
    {
        // Names the worker thread after this class.
        super(InstallService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();

        if (intent == null) {
            return;
        }

        // Checked before the extras, because an installer result carries no apkLocation.
        if (INSTALL_RESULT.equals(intent.getAction())) {
            onInstallResult(context, intent);
            return;
        }

        String apkLocation = intent.getStringExtra("apkLocation");
        // A missing version code reads as 0, which fails the newer-than test below against any
        // installed code of 0 or more.
        int apkVersionCode = intent.getIntExtra("apkVersionCode", 0);

        if (Strings.isNullOrEmpty(apkLocation)) {
            Dispatcher.report(new LogEntry(context, TAG, "Install requested without an APK location"), true);
            return;
        }

        // Equal versions are refused too: 120 against an installed 120 does not install.
        if (apkVersionCode <= AppState.getVersionCode(context)) {
            Dispatcher.report(new LogEntry(context, 2, TAG, "Version " + apkVersionCode + " is not newer than the installed " + AppState.getVersionCode(context) + ", not installing"), true);
            return;
        }

        try {
            File apk;

            // A URL is downloaded into a library file named from the version, such as
            // update_121.apk; any other value is taken as a library file name.
            if (apkLocation.startsWith("http://") || apkLocation.startsWith("https://")) {
                apk = DurationStore.getFile(context, "update_" + apkVersionCode + ".apk");

                try (Response response = AppState.httpClient.newCall(new Request.Builder().url(apkLocation).build()).execute()) {
                    // A non-2xx status or a missing body throws, and the catch below reports it.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new Exception("download returned status " + response.code());
                    }

                    // The whole body is read into memory, then written to the file.
                    Files.write(response.body().bytes(), apk);
                }
            } else {
                apk = DurationStore.getFile(context, apkLocation);
            }

            // Catches both a library name with no file behind it and a path that is a directory.
            if (!apk.isFile()) {
                throw new Exception("APK not found: " + apk.getPath());
            }

            Dispatcher.report(new LogEntry(context, 2, TAG, "Installing version " + apkVersionCode + " from " + apk.getName()), true);

            AppUtils.getInstance(context).device.installApk(apk, true);
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(context, TAG, "Unable to install the update: " + e.getMessage()), true);
        }
    }

    /**
     * The system needs the user's confirmation (started here), or the install succeeded or failed.
     */
    private void onInstallResult(Context context, Intent intent)
    {
        // A result without a status counts as STATUS_FAILURE and reaches the failure report.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) {
                // Needed because the activity is started from a service, not from an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirm);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Dispatcher.report(new LogEntry(context, 2, TAG, "Update installed"), true);
        } else {
            Dispatcher.report(new LogEntry(context, TAG, "Update not installed: status " + status + ", "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)), true);
        }
    }
}
