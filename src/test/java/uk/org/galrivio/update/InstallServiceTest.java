/*
 * Tests self-update through the InstallRequest event and InstallService on a started player rig.
 * request() posts the event on the default EventBus. runStartedService() then waits for the
 * service start the app records and calls onHandleIntent directly on the test thread, because
 * Robolectric only records started services. The first test counts package-installer sessions to
 * show which version codes open one. The second builds the session's result intent with two
 * statuses, then checks that the confirmation activity is started and that the failure message is
 * logged.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.events.InstallRequest;
import app.layout.DurationStore;
import app.layout.PlayerRig;
import de.greenrobot.event.EventBus;

/**
 * Self-update: an install request reaches InstallService, which installs only a newer version and
 * handles the session's result.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest
{
    private PlayerRig rig;

    @After
    public void tearDown()
    {
        this.rig.stop();
    }

    /** Posts the request as the program does and runs the service it starts. */
    private void request(String apkLocation, int versionCode)
    {
        InstallRequest request = new InstallRequest();
        request.apkLocation = apkLocation;
        request.apkVersionCode = versionCode;
        EventBus.getDefault().post(request);
        runStartedService();
    }

    /** Runs the install service with the intent it was started with, as the system does. */
    private void runStartedService()
    {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda pass the found intent out. getNextStartedService
        // removes each intent it returns, so each call takes one start.
        this.rig.idleUntil("the install service", () -> (started[0] = shadowOf(this.rig.app).getNextStartedService()) != null);
        assertEquals(InstallService.class.getName(), started[0].getComponent().getClassName());
        // create() attaches the service to the app's context, and onHandleIntent runs
        // synchronously, so its effects are in place before the caller's assertions.
        Robolectric.buildIntentService(InstallService.class, started[0]).create().get().onHandleIntent(started[0]);
    }

    @Test
    public void onlyANewerVersionIsInstalled() throws Exception
    {
        this.rig = new PlayerRig("");
        this.rig.start();
        File apk = DurationStore.getFile(this.rig.app, "player-401.apk");
        // The file only has to exist in the library under the name the request gives; its content
        // is just four bytes.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInstaller installer = this.rig.app.getPackageManager().getPackageInstaller();

        // The installed version is 400
        request("player-401.apk", 400);
        // Codes equal to and below the installed one open no session; 401 is the first to open
        // one.
        request("player-401.apk", 399);
        assertEquals(0, installer.getAllSessions().size());

        request("player-401.apk", 401);
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void theSessionResultStartsTheUsersConfirmationOrIsLogged() throws Exception
    {
        this.rig = new PlayerRig("");
        this.rig.start();
        Files.write(DurationStore.getFile(this.rig.app, "player-401.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        request("player-401.apk", 401);
        PackageInstaller installer = this.rig.app.getPackageManager().getPackageInstaller();
        // FLAG_NO_CREATE returns the pending intent the service registered with the session id as
        // request code, matched by the INSTALL_RESULT action and the service component, without
        // creating a new one.
        PendingIntent result = PendingIntent.getService(this.rig.app, installer.getAllSessions().get(0).getSessionId(),
                new Intent(InstallService.INSTALL_RESULT, null, this.rig.app, InstallService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The looper runs its pending work, then the loop that follows drains every queued
        // activity and service start, so the next getNext calls see only what the result intent
        // causes.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(this.rig.app).getNextStartedActivity() != null || shadowOf(this.rig.app).getNextStartedService() != null);

        // As the system answers the session through its result intent
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The result is a copy of the saved intent plus a status extra. STATUS_PENDING_USER_ACTION
        // carries, in EXTRA_INTENT, the activity the service must start.
        this.rig.app.startService(new Intent(shadowOf(result).getSavedIntent()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        runStartedService();
        assertEquals(confirm.getAction(), shadowOf(this.rig.app).getNextStartedActivity().getAction());

        // A failure status with a message is expected in the log under the tag XFA:InstallService.
        this.rig.app.startService(new Intent(shadowOf(result).getSavedIntent()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space left"));
        runStartedService();
        assertTrue(ShadowLog.getLogsForTag("XFA:InstallService").stream().anyMatch(log -> log.msg.contains("no space left")));
    }
}
