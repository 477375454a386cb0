/*
 * Routes device operations to a mechanism chosen by the deviceType fixed at construction, and for
 * some operations passes unhandled types to the matching Worker method. A request goes out as an
 * app broadcast, as a command run through CommandExecutor, or as work deferred to a Handler or an
 * executor. broadcastCommand builds the one intent shape used for text commands such as "RST" or
 * "SETMUTE true". Screenshot and install work finishes after the call returns.
 */
package device.control2;

import app.runnables.ApkInstallTask;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import hardware.Worker;

import commands.CommandExecutor;
import commands.CommandResult;

import tasks.ScreenshotCheckTask;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.geometry.Bounds;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;

public final class VendorDeviceControl extends Worker
{

    /**
     * deviceType picks the branch in each method below; the same context goes to Worker and is
     * kept here for sending broadcasts.
     */
    public VendorDeviceControl(Context context, int deviceType)
    {
        super(context);
        this.deviceType = deviceType;
        this.context = context;
    }

    /**
     * Every text command sent by this class goes through this helper, e.g. broadcastCommand("RST")
     * yields the shared command action with the extra command=RST; callers deliver it with
     * context.sendBroadcast.
     */
    public static Intent broadcastCommand(String command)
    {
        Intent intent = new Intent("com.vestel.testtoollan.BROADCAST_COMMAND");
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * The return value means different things per type. Type 0 returns true once the request is
     * sent. Type 2 returns true once the request is sent and a storage path is known. Other types
     * return whatever Worker returns.
     */
    public boolean takeScreenshot()
    {
        // Only types 0 and 2 get their own branch; type 1 and unknown types use Worker's
        // screenshot. Both handled types call new Handler(), which binds to the calling thread's
        // Looper, so they must be called on a thread that has one.
        switch (deviceType)
        {
        default:
            return super.takeScreenshot();

        case 0:
            // Type 0 asks the device by broadcast to save the image at a fixed path; nothing here
            // checks for the file.
            android.content.Intent intent = new Intent();
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", "/sdcard/Pictures/screen.jpg");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                intent.addFlags(0x1000000);
            }
            context.sendBroadcast(intent);
            // break leads to the tail after the switch, which only type 0 reaches; it schedules
            // ActionRunnable(0) for ten seconds later and returns true at once.
            break;

        case 2:
            LogManager.getLogger("Vestel").info("takeScreenshot: calling shotScreen");
            try
            {
                // Type 2 builds its path from the external storage root, e.g. a root of
                // /mnt/sdcard gives /mnt/sdcard/screen.jpg.
                File storageDir = Environment.getExternalStorageDirectory();
                if (storageDir == null)
                {
                    LogManager.getLogger("Vestel").error("takeScreenshot: unable to get screenshot path");
                } else
                {
                    String path = (new StringBuilder()).append(storageDir.getPath()).append(File.separator).append("screen.jpg").toString();
                    File screenshotFile = new File(path);
                    // An older file at the path is removed before the request goes out; the
                    // request is sent whether or not a file was there.
                    if (screenshotFile.exists())
                    {
                        screenshotFile.delete();
                    }
                    context.sendBroadcast(broadcastCommand((new StringBuilder()).append("SCREENSHOT ").append(path).toString()));
                    LogManager.getLogger("Vestel").info("takeScreenshot: called shotScreen: %s", new Object[] {
                        path
                    });
                    // The broadcast is handled later, so the check task waits for the file to appear.
                    (new Handler()).postDelayed(new ScreenshotCheckTask(path, 3), 1000L);
                    return true;
                }
            }
            catch (Exception exception)
            {
                // Any exception from the storage lookup, the deletion or the broadcast is logged
                // and turned into a false result.
                LogManager.getLogger("Vestel").error("takeScreenshot: e = %s", new Object[] {
                    exception.getMessage()
                });
            }
            return false;
        }
        (new Handler()).postDelayed(new ActionRunnable(0), 10000L);
        return true;
    }

    public String getMacAddress()
    {
        // Only type 1 reads the MAC itself; called on the main thread it returns null at once
        // without running the command.
        if (deviceType == 1)
        {
            // The command must not run on the main thread
            if (!Looper.getMainLooper().isCurrentThread())
            {
                LogManager.getLogger("Sony").info("getMacAddress");
                try
                {
                    // CommandExecutor(3) runs the MAC command; its output is returned only when
                    // the result reports success, and every other outcome ends in null.
                    CommandResult result = (new CommandExecutor(3)).execute(new Command("sony|macaddress"));
                    if (result.success)
                    {
                        return result.getOutput();
                    }
                }
                catch (Exception exception)
                {
                    LogManager.getLogger("Sony").error("getMacAddress: %s", new Object[] {
                        exception.getMessage()
                    });
                }
            }
            return null;
        } else
        {
            return super.getMacAddress();
        }
    }

    public Bounds getDisplayBounds()
    {
        if (deviceType == 1)
        {
            // Type 1 reports the whole system display from origin 0,0, e.g. metrics of 1920 by
            // 1080 give new Bounds(0, 0, 1920, 1080).
            return new Bounds(0, 0, android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels, android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels);
        } else
        {
            return super.getDisplayBounds();
        }
    }

    public final void installApk(File file, boolean reinstall)
    {
        // Here the default branch covers type 2 and unknown types, sending "UPGRADEAPK " plus the
        // absolute path, e.g. "UPGRADEAPK /sdcard/app.apk".
        switch (deviceType)
        {
        default:
            context.sendBroadcast(broadcastCommand((new StringBuilder()).append("UPGRADEAPK ").append(file.getAbsolutePath()).toString()));
            return;

        case 1:
            LogManager.getLogger("Sony").error("Sony install should be done via RDM");
            return;

        case 0:
            LogManager.getLogger("Ppds").debug("installApk: Philips device");
            File updateFile = new File("/sdcard/Download/update.apk");
            // Type 0 uses the same ApkInstallTask, built with this worker, 4, the source file and
            // the fixed update path, whether or not the old file must go first.
            ApkInstallTask installTask = new ApkInstallTask(this, 4, file, updateFile);
            // The existing update file is removed by a device broadcast rather than File.delete,
            // so this code never sees the deletion complete.
            if (updateFile.exists())
            {
                LogManager.getLogger("Ppds").debug("installApk: update file already exists, will attempt to delete it");
                Intent intent = new Intent();
                intent.setAction("php.intent.action.DELETE");
                intent.putExtra("Path", updateFile.getAbsolutePath());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    intent.addFlags(0x1000000);
                }
                context.sendBroadcast(intent);
                // Give the device time to delete the old file before installing
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(installTask, 10L, TimeUnit.SECONDS);
                // The scheduled install still runs; the thread ends after it.
                executor.shutdown();
                return;
            } else
            {
                // With no old file there is nothing to wait for, so the task starts immediately on
                // its own thread, which ends after the task completes.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(installTask);
                executor.shutdown();
                return;
            }
        }
    }

    public final void reboot()
    {
        // Default types, including 2, send the "RST" text command; a failure to broadcast is
        // logged, not thrown.
        switch (deviceType)
        {
        default:
            try
            {
                context.sendBroadcast(broadcastCommand("RST"));
                return;
            }
            catch (Exception exception)
            {
                LogManager.getLogger("Vestel").error("reboot: e = %s", new Object[] {
                    exception.getMessage()
                });
            }
            return;

        case 0:
            // Type 0 uses its own reboot action with the same API 26 flag as its other action
            // broadcasts; type 1 sends a bare action with no extras.
            Intent intent = new Intent();
            intent.setAction("php.intent.action.REBOOT");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                intent.addFlags(0x1000000);
            }
            context.sendBroadcast(intent);
            return;

        case 1:
            context.sendBroadcast(new Intent("com.sony.dtv.b2b.intent.action.REBOOT"));
            return;
        }
    }

    public final void screenOff()
    {
        // Default types broadcast a short text command, type 0 runs a command through
        // CommandExecutor(2), and type 1 logs and leaves the switch; in each case errors are
        // logged and none reach the caller.
        switch (deviceType)
        {
        default:
            try
            {
                context.sendBroadcast(broadcastCommand("TON"));
                return;
            }
            catch (Exception exception)
            {
                LogManager.getLogger("Vestel").error("screenOff: e = %s", new Object[] {
                    exception.getMessage()
                });
            }
            return;

        case 0:
            LogManager.getLogger("Ppds").info("screenOff");
            try
            {
                (new CommandExecutor(2)).execute(new Command("tpv|screenoff"));
                return;
            }
            catch (Exception exception1)
            {
                LogManager.getLogger("Ppds").error("screenOff: %s", new Object[] {
                    exception1.getMessage()
                });
            }
            return;

        case 1:
            LogManager.getLogger("Sony").info("screenOff");
            break;
        }
        // Only type 1 gets here, because the default and type 0 branches return inside the switch.
        try
        {
            (new CommandExecutor(3)).execute(new Command("sony|screenoff"));
            return;
        }
        catch (Exception exception2)
        {
            LogManager.getLogger("Sony").error("screenOff: %s", new Object[] {
                exception2.getMessage()
            });
        }
    }

    public final void screenOn()
    {
        // Same structure as screenOff with the on commands; the code after the switch again runs
        // only for type 1.
        switch (deviceType)
        {
        default:
            try
            {
                context.sendBroadcast(broadcastCommand("TOF"));
                return;
            }
            catch (Exception exception)
            {
                LogManager.getLogger("Vestel").error("screenOn: e = %s", new Object[] {
                    exception.getMessage()
                });
            }
            return;

        case 0:
            LogManager.getLogger("Ppds").info("screenOn");
            try
            {
                (new CommandExecutor(2)).execute(new Command("tpv|screenon"));
                return;
            }
            catch (Exception exception1)
            {
                LogManager.getLogger("Ppds").error("screenOn: %s", new Object[] {
                    exception1.getMessage()
                });
            }
            return;

        case 1:
            LogManager.getLogger("Sony").info("screenOn");
            break;
        }
        try
        {
            (new CommandExecutor(3)).execute(new Command("sony|screenon"));
            return;
        }
        catch (Exception exception2)
        {
            LogManager.getLogger("Sony").error("screenOn: %s", new Object[] {
                exception2.getMessage()
            });
        }
    }

    public void setMute(boolean mute)
    {
        // Type 1 and unknown types defer to Worker, type 0 runs a mute or unmute command, and type
        // 2 leaves the switch for the broadcast below.
        switch (deviceType)
        {
        default:
            super.setMute(mute);
            return;

        case 0:
            LogManager.getLogger("Ppds").info("setMute: %s", new Object[] {
                Boolean.valueOf(mute)
            });
            try
            {
                if (mute)
                {
                    (new CommandExecutor(2)).execute(new Command("tpv|mute"));
                    return;
                } else
                {
                    (new CommandExecutor(2)).execute(new Command("tpv|unmute"));
                    return;
                }
            }
            catch (Exception exception)
            {
                LogManager.getLogger("Ppds").error("setMute: %s", new Object[] {
                    exception.getMessage()
                });
            }
            return;

        case 2:
            // Type 2 is the only case that reaches the broadcast after the switch.
            break;
        }
        LogManager.getLogger("Vestel").info("setMute");
        try
        {
            // The boolean is appended as text, so the command reads "SETMUTE true" or "SETMUTE
            // false".
            context.sendBroadcast(broadcastCommand((new StringBuilder()).append("SETMUTE ").append(mute).toString()));
            return;
        }
        catch (Exception exception1)
        {
            LogManager.getLogger("Vestel").error("setMute: e = %s", new Object[] {
                exception1.getMessage()
            });
        }
    }

    /**
     * Fixed at construction; 0, 1 and 2 get their own branches in various methods, and other
     * values take the default branches.
     */
    public final int deviceType;
    public final Context context;
}
