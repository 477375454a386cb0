/*
 * Drives SettingsActivity's SettingsFragment the way a user does. open builds the activity, and
 * click finds a preference's row in the fragment's ListView and clicks it. choose picks a row in
 * the latest list dialog, and waitUntil polls for results produced off the main thread. The tests
 * cover which preferences a normal or system uid sees, licence code and interval changes, the
 * splash pick, the su and root-CA status lines, moving the library, the backup upload and the
 * about dialog. setUp and tearDown clear preferences and reload Configuration; tearDown also
 * restores ShellUtils.searchPaths, which some tests repoint.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import shell.ShellUtils;
import stubs.backup.BackupServer;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private SettingsFragment fragment;
    /**
     * Captured when each test's instance is built, then restored in tearDown.
     */
    private final String[] searchPaths = ShellUtils.searchPaths;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
        // Marks every external files folder as mounted, so storage choices treat it as available.
        for (File dir : app.getExternalFilesDirs(null))
        {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
    }

    @After
    public void tearDown()
    {
        // Null when a test never opened the screen.
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        ShellUtils.searchPaths = searchPaths;
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    private void open()
    {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is looked up in the activity's content container.
        fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference, as a user does. */
    private void click(String key)
    {
        // Searches the adapter for the row whose preference key matches and clicks it. Idling the
        // looper then applies the dialogs or activity starts the click posted. A key whose
        // preference is hidden has no row, so the test fails.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /** Picks a row in the list dialog the last click opened. */
    private void choose(int row)
    {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row position also serves as the item id here.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Up to 200 rounds of 25 ms (about 5 s), idling the looper each round so status updates
        // posted back to it get applied.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private String summary(String key)
    {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // Returns null while the preference has no summary yet, which the waits rely on.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void versionFourScreenKeepsSystemOnlyEntriesForTheSystemUid()
    {
        // Under the default uid the screen has hardwareKey and checkSu but lacks backup and
        // preventDisableAdb.
        open();
        assertNotNull(fragment.findPreference("hardwareKey"));
        assertNotNull(fragment.findPreference("checkSu"));
        assertNull(fragment.findPreference("backup"));
        assertNull(fragment.findPreference("preventDisableAdb"));
        // Destroys the first screen by hand; tearDown destroys the second.
        controller.pause().stop().destroy();

        // Reopening as the system uid makes both system-only entries appear.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        open();
        assertNotNull(fragment.findPreference("backup"));
        assertNotNull(fragment.findPreference("preventDisableAdb"));
    }

    @Test
    public void versionThreeLicenceCodeChangeRevokesAndIntervalChangeRearmsTheCheck()
    {
        // Version name 3.0, with the app licensed, opens the version-three screen.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.0";
        AppState.setLicenced(app, true, true);
        open();

        // Re-entering the code already in Configuration keeps the licence.
        click("emailAddress");
        ((EditTextPreference) fragment.findPreference("emailAddress")).getEditText().setText(Configuration.emailAddress);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppState.hasLicence(app));

        // A different code revokes the licence, and the stored licence state becomes 3.
        click("emailAddress");
        ((EditTextPreference) fragment.findPreference("emailAddress")).getEditText().setText("OTHER-CODE");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.hasLicence(app));
        assertEquals(3, AppState.getLicenceState(app));

        // The first interval row stores "60" and arms a repeating 60000 ms alarm aimed at
        // LicenceServiceReceiver.
        click("collectInterval");
        choose(0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(60000L, alarm.interval);
        assertEquals(LicenceServiceReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("60", prefs.getString("collectInterval", null));
    }

    @Test
    public void splashPickIsCopiedIntoTheLibraryAndACancelledPickClearsIt() throws Exception
    {
        open();
        // A small file in the cache folder serves as the picked image.
        File image = new File(app.getCacheDir(), "lobby.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});

        click("splashScreenReplacement");
        Intent pick = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The activity is stopped before the result arrives and restarted after, as when returning
        // from the picker.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        controller.restart().start().resume();
        // The pick is copied into the library under its own name and registered with
        // DurationStore.
        assertEquals("lobby.png", prefs.getString("splashScreenReplacement", null));
        assertEquals("lobby.png", Configuration.splashScreenReplacement);
        assertTrue(new File(Configuration.libraryPath, "lobby.png").exists());
        assertNotNull(DurationStore.getInstance(app).files.get("lobby.png"));

        // Back from the picker the status lines still update.
        ShellUtils.searchPaths = new String[] {app.getCacheDir().getAbsolutePath()};
        // The search path now points at the cache folder, which has no su, so the status reads not
        // available.
        click("checkSu");
        waitUntil("su status", () -> summary("checkSu") != null);
        assertEquals(app.getString(com.signage.rjoqhcmffp.R.string.pref_su_not_available), summary("checkSu"));

        // A pick that cannot be copied leaves the current splash in place.
        click("splashScreenReplacement");
        // gone.png does not exist, so the copy fails and the earlier splash stays.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        assertEquals("lobby.png", Configuration.splashScreenReplacement);
        assertTrue(new File(Configuration.libraryPath, "lobby.png").exists());
        assertNotNull(DurationStore.getInstance(app).files.get("lobby.png"));

        click("splashScreenReplacement");
        // A cancelled pick with no data resets the splash to an empty string.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", prefs.getString("splashScreenReplacement", null));
        assertEquals("", Configuration.splashScreenReplacement);
    }

    @Test
    public void suAndRootCaChecksReportTheirStatus() throws Exception
    {
        // An empty executable named su in a searched folder makes the su check report it
        // available.
        File bin = new File(app.getCacheDir(), "bin");
        bin.mkdirs();
        File su = new File(bin, "su");
        Files.write(su.toPath(), new byte[0]);
        su.setExecutable(true);
        ShellUtils.searchPaths = new String[] {bin.getAbsolutePath()};
        // The root-CA status is expected to equal the message of the exception thrown here when
        // requesting the AndroidCAStore keystore.
        String noStore = null;
        try
        {
            KeyStore.getInstance("AndroidCAStore");
        }
        catch (Exception e)
        {
            noStore = e.getMessage();
        }
        open();

        // Both checks are started before waiting, and the wait needs both summaries.
        click("checkSu");
        click("checkLeRootCa");
        waitUntil("statuses", () -> summary("checkSu") != null && summary("checkLeRootCa") != null);
        assertEquals(app.getString(com.signage.rjoqhcmffp.R.string.pref_su_available), summary("checkSu"));
        assertEquals(noStore, summary("checkLeRootCa"));
    }

    @Test
    public void choosingExternalStorageMovesTheLibrary() throws Exception
    {
        open();
        // A file in the internal library that the move should carry across.
        File internal = new File(Configuration.libraryPath);
        Files.write(new File(internal, "7.png").toPath(), new byte[] {7});

        click("externalStorageLocation");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two choices, internal and external, each showing its free space as a percentage.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().matches("Internal Storage: \\d+% free\\."));
        assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString().matches("External Storage .*: \\d+% free\\."));
        // libraryPath switches as soon as the choice is made, but the files move in the
        // background, hence the wait below.
        choose(1);

        File external = app.getExternalFilesDirs(null)[0];
        assertEquals(external.getAbsolutePath(), Configuration.libraryPath);
        waitUntil("library moved", () -> new File(external, "7.png").exists() && !new File(internal, "7.png").exists());
        assertEquals(external.getAbsolutePath(), prefs.getString("externalStorageLocation", null));
    }

    @Test
    public void backupPostsTheConfigurationToTheBackupService() throws Exception
    {
        BackupServer service = new BackupServer(0, new File(app.getCacheDir(), "backups"));
        service.start(5000, true);
        try
        {
            String url = "http://127.0.0.1:" + service.getListeningPort();
            // The CMS address and key set here are what the backup body should carry.
            prefs.edit().putString("serverAddress", "http://127.0.0.1:9").putString("serverKey", "cms-key")
                    .putString("backupServiceUrl", url + "/api/rdm/backup").commit();
            Configuration.load(prefs, app, true);
            // The backup entry exists only for the system uid.
            ShadowProcess.setUid(Process.SYSTEM_UID);
            open();

            click("backup");
            waitUntil("backup status", () -> summary("backup") != null);
            assertEquals("Backup completed.", summary("backup"));
            // received holds each body the server accepted.
            assertEquals(1, service.received.size());
            JSONObject body = new JSONObject(service.received.get(0));
            assertEquals("Android", body.getString("platform"));
            // The MAC address is sent without colons.
            assertFalse(body.getString("macAddress").contains(":"));
            JSONObject data = new JSONObject(body.getString("data"));
            assertEquals("http://127.0.0.1:9", data.getString("cmsUrl"));
            assertEquals("cms-key", data.getString("cmsKey"));

            // A refusing service is reported, nothing is kept.
            Configuration.backupServiceUrl = url + "/elsewhere";
            // Clears the old status, so the wait below sees the new one.
            fragment.findPreference("backup").setSummary(null);
            click("backup");
            waitUntil("failure status", () -> summary("backup") != null);
            assertTrue(summary("backup").startsWith("Backup failed"));
            // The refused upload adds nothing to what the service kept.
            assertEquals(1, service.received.size());
        }
        finally
        {
            service.stop();
        }
    }

    @Test
    public void aboutDialogShowsNameAndVersionAndCloses()
    {
        open();
        // The dialog's title and header, which carries the name and version, are checked; the
        // negative button closes it.
        click("about");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About", shadowOf(dialog).getTitle().toString());
        assertEquals("Signage Player 4.0 R400",
                ((TextView) dialog.findViewById(com.signage.rjoqhcmffp.R.id.aboutscreen_dialog_header)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
