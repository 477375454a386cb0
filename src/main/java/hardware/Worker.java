package hardware;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.common.io.Files;

import java.io.File;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import app.geometry.Bounds;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.log.LogManager;

/**
 * Device control for a plain Android device. Vendor devices extend it and override what their
 * platform offers.
 */
public class Worker
{
    private static final String TAG = "XFA:Worker";

    public final Context context;

    public Worker(Context context)
    {
        this.context = context;
    }

    /**
     * A plain device cannot capture its own screen here; the player draws its view instead.
     */
    public boolean takeScreenshot()
    {
        return false;
    }

    /**
     * MAC of the first non-loopback interface that has one, as "aa:bb:cc:dd:ee:ff", or null.
     */
    public String getMacAddress()
    {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback()) {
                    continue;
                }

                String mac = formatMac(networkInterface.getHardwareAddress());
                if (mac != null) {
                    return mac;
                }
            }
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("getMacAddress: %s", e.getMessage());
        }

        return null;
    }

    /**
     * First IPv4 address of an interface that is up and not loopback, or null.
     */
    public String getIpAddress()
    {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("getIpAddress: %s", e.getMessage());
        }

        return null;
    }

    /**
     * The build serial where the platform still reveals it, else the Android id.
     */
    public String getSerialNumber()
    {
        String serial = Build.SERIAL;
        if (serial == null || serial.isEmpty() || serial.equals(Build.UNKNOWN)) {
            serial = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return serial;
    }

    public boolean isManaged()
    {
        return false;
    }

    /**
     * Installs the APK through a PackageInstaller session; the system asks the user unless the
     * player may install silently.
     */
    public void installApk(File file, boolean reinstall)
    {
        LogManager.getLogger(TAG).info("installApk: %s", file.toString());

        try {
            PackageInstaller installer = this.context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(file.length());

            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("update.apk", 0, file.length())) {
                    Files.copy(file, out);
                    session.fsync(out);
                }

                // The session's result goes to the install service, which logs it or asks the user
                Intent result = new Intent(InstallService.INSTALL_RESULT, null, this.context, InstallService.class);
                PendingIntent pendingIntent = PendingIntent.getService(this.context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("installApk: %s", e.getMessage());
        }
    }

    /**
     * A plain device offers no over-the-air system update to apps.
     */
    public void installOta(File file)
    {
        LogManager.getLogger(TAG).error("installOta: not supported on this device, %s", file.toString());
    }

    /**
     * Only a system (or device owner) build may reboot the device.
     */
    public void reboot()
    {
        try {
            PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            powerManager.reboot(null);
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("reboot: %s", e.getMessage());
        }
    }

    /**
     * A plain device has no input sources to switch between.
     */
    public void setScreenInputSource(String source)
    {
        LogManager.getLogger(TAG).error("setScreenInputSource: not supported on this device, %s", source);
    }

    /**
     * A plain device gives apps no control of the panel.
     */
    public void screenOff()
    {
        LogManager.getLogger(TAG).error("screenOff: not supported on this device");
    }

    /**
     * A plain device gives apps no control of the panel.
     */
    public void screenOn()
    {
        LogManager.getLogger(TAG).error("screenOn: not supported on this device");
    }

    public void setMute(boolean mute)
    {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * The display's full size in pixels, anchored at the origin.
     */
    public Bounds getDisplayBounds()
    {
        Point size = new Point();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return new Bounds(0, 0, size.x, size.y);
    }

    /**
     * MAC of the named interface, as "aa:bb:cc:dd:ee:ff", or null.
     */
    public static String getInterfaceAddress(String ifName)
    {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(ifName);
            return (networkInterface == null) ? null : formatMac(networkInterface.getHardwareAddress());
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("getInterfaceAddress: %s", e.getMessage());
            return null;
        }
    }

    private static String formatMac(byte[] address)
    {
        if (address == null || address.length == 0) {
            return null;
        }

        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02x", b));
        }

        return mac.toString();
    }
}
