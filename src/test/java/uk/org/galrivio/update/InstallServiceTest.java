package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.events.InstallRequest;
import app.layout.DurationStore;
import app.layout.PlayerRig;
import de.greenrobot.event.EventBus;

/**
 * Self-update: an install request reaches InstallService, which installs only a newer version.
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
        Intent[] started = new Intent[1];
        this.rig.idleUntil("the install service", () -> (started[0] = shadowOf(this.rig.app).getNextStartedService()) != null);
        assertEquals(InstallService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildIntentService(InstallService.class, started[0]).create().get().onHandleIntent(started[0]);
    }

    @Test
    public void onlyANewerVersionIsInstalled() throws Exception
    {
        this.rig = new PlayerRig("");
        this.rig.start();
        File apk = DurationStore.getFile(this.rig.app, "player-401.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInstaller installer = this.rig.app.getPackageManager().getPackageInstaller();

        // The installed version is 400
        request("player-401.apk", 400);
        request("player-401.apk", 399);
        assertEquals(0, installer.getAllSessions().size());

        request("player-401.apk", 401);
        assertEquals(1, installer.getAllSessions().size());
    }
}
