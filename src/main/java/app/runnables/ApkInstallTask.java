/*
 * Installs an APK on a vendor display by copying the file to the destination, then sending an
 * install broadcast through the device control's context that names the copy's absolute path. Only
 * kind 4 does anything.
 */
package app.runnables;

import android.content.Intent;
import android.os.Build;

import com.google.common.io.Files;

import java.io.File;

import device.control2.VendorDeviceControl;
import uk.org.galrivio.log.LogManager;

/**
 * Philips (PPDS) APK install, kind 4: copies the APK to the device's update path, then asks the
 * platform to install it from there.
 */
public final class ApkInstallTask implements Runnable
{
    public final Object owner;
    public final int kind;
    public final File source;
    public final File destination;

    public ApkInstallTask(Object owner, int kind, File source, File destination)
    {
        this.owner = owner;
        this.kind = kind;
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void run()
    {
        if (this.kind != 4) {
            LogManager.getLogger("Ppds").error("run: unknown kind %s", this.kind);
            return;
        }

        // The owner must be a VendorDeviceControl; the cast sits outside the try, so any other
        // owner throws out of run instead of being logged.
        VendorDeviceControl device = (VendorDeviceControl) this.owner;

        try {
            // A failed copy skips the broadcast, and both a failed copy and a failed send are only
            // logged.
            Files.copy(this.source, this.destination);

            Intent intent = new Intent();
            intent.setAction("php.intent.action.INSTALL");
            intent.putExtra("filePath", this.destination.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(0x1000000);
            }
            device.context.sendBroadcast(intent);

            LogManager.getLogger("Ppds").info("installApk: install requested for %s", this.destination.getAbsolutePath());
        } catch (Exception e) {
            LogManager.getLogger("Ppds").error("installApk: %s", e.getMessage());
        }
    }
}
