package app.layout;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.rjoqhcmffp.R;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.Configuration;

import prefs.PreferenceHelper;
import certs.LetsEncryptCa;
import de.greenrobot.event.EventBus;
import app.reporting.BackgroundTask;
import data.LogEntry;
import shell.ShellUtils;
import utils.GeoUtils;
import app.events.BackupConfigEvent;
import app.events.BackupStatusEvent;
import app.events.CheckSuEvent;
import app.events.LeRootCaStatusEvent;
import app.events.LeRootCaCheckEvent;
import app.events.MoveLibraryEvent;
import app.events.RefreshEvent;
import app.events.SuStatusEvent;
import storage.StorageOption;

public class SettingsFragment extends PreferenceFragment {

	public static final int DEFAULT_VALUE = 0;
	private static final String BACKUP_PSK = "YOUR_BACKUP_PSK";

	public SettingsFragment() {}

	public SettingsFragment(int ignored) {}

	public final String getFilePathFromUri(Uri uri)
	{
		String result = null;
		String[] projection = { MediaStore.MediaColumns.DATA };
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// Only the first row is read. One URI resolves to a single file.
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
			cursor.close();
		}
		return result;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// The request code used to start the replace signage splash image activity.
				try {
					// Any result other than OK, including a cancelled picker, clears the splash
					// override instead of keeping the old one.
					if (resultCode != Activity.RESULT_OK) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor edit = settings.edit();

						// Clear the splash screen override
						edit.putString("splashScreenReplacement", "");
						edit.commit();
						Configuration.splashScreenReplacement = "";
						return;
					}

					// The URI of the image
					Uri imageUri = data.getData();

					// Build the image path, preferring the path resolved from the content resolver
					String path = imageUri.getPath();
					String filePath = getFilePathFromUri(imageUri);
					// Prefer the file path resolved through the content resolver. Fall back to the
					// raw URI path when the resolver gives none.
					path = filePath == null ? path : filePath;

					try {
						Context context = getActivity().getApplicationContext();
						DurationStore durationStore = DurationStore.getInstance(context);

						File file = new File(path);
						String id = file.getName();

						// Destination file for the image
						File destFile = DurationStore.getFile(context, id);

						// Copy the image to the destination
						Files.copy(file, destFile);

						// Create a required file record to say that the file was copied
						RequiredFile rf = RequiredFile.fromFile(destFile);

						// The record is saved before the preference is written, so the preference
						// only ever names a file that is already recorded. If the copy throws, the
						// preference, the old file and its record keep their old values.
						durationStore.add(id, rf);

						// Only one replacement is kept. Once the new one is copied in, the previous
						// file is deleted and its record dropped.
						if (!Configuration.splashScreenReplacement.equals("") && !Configuration.splashScreenReplacement.equals(id))
						{
							// There is an existing splash screen, delete it
							File currentFile = DurationStore.getFile(context, Configuration.splashScreenReplacement);
							currentFile.delete();

							durationStore.remove(currentFile.getName());
						}
						durationStore.save(context);

						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor edit = settings.edit();

						//Save a setting indicating there is a splash screen override
						edit.putString("splashScreenReplacement", id);
						edit.commit();
						// The splash layout reads the running configuration.
						Configuration.splashScreenReplacement = id;
					} catch (Exception e) {
						Dispatcher.report(new LogEntry(getActivity().getApplicationContext(), "XFA:SettingsFragment", "Unable to save splash screen file"), true);
					}
				} catch (Exception e) {}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering lets the onEvent* methods receive bus events. Registration is undone in
		// onStop.
		EventBus.getDefault().register(this);

		Resources r = getResources();
		PreferenceCategory prefCat;

		// Version codes above 3 load the v4 layout and skip the per-field pruning below. Version 3
		// alone also gets the advanced debug fields further down.
		if (AppState.getVersionCode(getActivity().getApplicationContext(), true) > 3) {
			addPreferencesFromResource(R.xml.preferences_v4);
			// This screen keeps the licence code and collection interval too, with the same listeners.
			findPreference("emailAddress").setOnPreferenceChangeListener(new SettingChangeListener(this, 0));
			findPreference("collectInterval").setOnPreferenceChangeListener(new SettingChangeListener(this, 1));
		} else {
			addPreferencesFromResource(R.xml.preferences);

			// Pre-Configuration Categories and preferences
			prefCat = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_lic");

			// Email Address
			if (!r.getBoolean(R.bool.prefs_email_address_enabled))
				PreferenceHelper.removePreference(this, "emailAddress", prefCat);
			else {
				EditTextPreference textPref = (EditTextPreference) getPreferenceManager().findPreference("emailAddress");
				textPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 0));
			}

			// Password
			if (!r.getBoolean(R.bool.prefs_password_enabled))
				PreferenceHelper.removePreference(this, "settingsPassword", prefCat);

			prefCat = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_cms");

			// Display Name
			if (!r.getBoolean(R.bool.prefs_display_name_enabled))
				PreferenceHelper.removePreference(this, "displayName", prefCat);
			else {
				EditTextPreference text = (EditTextPreference) getPreferenceScreen().findPreference("displayName");
				// An empty display name defaults to the device model.
				if (Strings.isNullOrEmpty(text.getText())) {
					text.setText(Build.MODEL);
				}
			}

			// Collection Interval
			if (!r.getBoolean(R.bool.prefs_collection_interval_enabled))
				PreferenceHelper.removePreference(this, "collectInterval", prefCat);
			else {
				ListPreference listPref = (ListPreference) getPreferenceManager().findPreference("collectInterval");
				listPref.setOnPreferenceChangeListener(new SettingChangeListener(this, 1));
			}

			// CMS Address
			if (!r.getBoolean(R.bool.prefs_cms_address_enabled))
				PreferenceHelper.removePreference(this, "serverAddress", prefCat);

			// CMS Key
			if (!r.getBoolean(R.bool.prefs_cms_key_enabled))
				PreferenceHelper.removePreference(this, "serverKey", prefCat);

			// CMS Hardware Key
			if (!r.getBoolean(R.bool.prefs_cms_hardware_key_enabled))
				PreferenceHelper.removePreference(this, "hardwareKey", prefCat);

			// Collect Stats
			if (!r.getBoolean(R.bool.prefs_stats_enabled_enabled))
				PreferenceHelper.removePreference(this, "statsEnabled", prefCat);
		}

		prefCat = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_store");

		// External Storage
		if (!r.getBoolean(R.bool.prefs_external_storage_location_enabled))
			PreferenceHelper.removePreference(this, "externalStorageLocation", prefCat);
		else {
			// Rebuild the list of storage options
			Context context = getActivity().getApplicationContext();
			// The shared option list is cleared and rebuilt under the class lock, so other code
			// holding the same lock never sees it half-built.
			synchronized (StorageLocations.class) {
				StorageLocations.options.clear();

				// Internal storage
				File filesDir = context.getFilesDir();
				StorageOption internal = new StorageOption();
				internal.label = "Internal Storage: "
						+ Math.round((double) filesDir.getFreeSpace() / filesDir.getTotalSpace() * 100.0) + "% free.";
				internal.path = filesDir.getAbsolutePath();
				StorageLocations.options.add(internal);

				// External storage locations that are mounted and writable
				for (File location : context.getExternalFilesDirs(null)) {
					// getExternalFilesDirs can return null entries for unavailable volumes. Only
					// mounted, writable directories are offered, and the rest are logged.
					if (location != null && Environment.getStorageState(location).equals("mounted") && location.isDirectory()
							&& location.canWrite()) {
						StorageOption external = new StorageOption();
						external.label = "External Storage " + location.getAbsolutePath()
								.replace("/Android/data/" + AppState.getPackageName(context) + "/files", "")
								+ ": " + Math.round((double) location.getFreeSpace() / location.getTotalSpace() * 100.0)
								+ "% free.";
						external.path = location.getAbsolutePath();
						StorageLocations.options.add(external);
					} else {
						Dispatcher.report(new LogEntry(context, 2, "XFA:StorageOptions",
								"Ignoring un-writable point: "
										+ (location == null ? "Null location from getExternalFilesDirs()" : location.getAbsolutePath())), true);
					}
				}
				StorageLocations.refresh(context);
			}
			final ListPreference externalStorageLocation = (ListPreference) getPreferenceScreen().findPreference("externalStorageLocation");

			// Options
			final int numberOfStorageLocations = StorageLocations.options.size();
			// labels and locations are index-aligned: choosing labels[i] stores locations[i] as
			// the preference value.
			String[] labels = new String[numberOfStorageLocations];
			String[] locations = new String[numberOfStorageLocations];
			for (int i = 0; i < numberOfStorageLocations; i++) {
				labels[i] = ((StorageOption) StorageLocations.options.get(i)).label;
			}
			externalStorageLocation.setEntries(labels);

			for (int i = 0; i < numberOfStorageLocations; i++) {
				locations[i] = ((StorageOption) StorageLocations.options.get(i)).path;
			}
			externalStorageLocation.setEntryValues(locations);

			// Choosing a location sets the library path, which posts MoveLibraryEvent while this
			// screen is registered to move the files.
			externalStorageLocation.setOnPreferenceChangeListener((preference, newValue) -> {
				Configuration.setLibraryPath(getActivity().getApplicationContext(), newValue.toString());
				return true;
			});
		}

		// Replace splash screen
		if (!r.getBoolean(R.bool.prefs_replace_splash_enabled)) {
			PreferenceHelper.removePreference(this, "splashScreenReplacement", prefCat);
		} else {
			Preference replacePref = getPreferenceManager().findPreference("splashScreenReplacement");
			replacePref.setOnPreferenceClickListener(new SplashClickListener(this));
		}

		// Same split as above: version 4 and later only prune the hardware key here, while older
		// versions prune the display fields.
		if (AppState.getVersionCode(getActivity().getApplicationContext(), true) >= 4) {
			// Hardware id
			if (!r.getBoolean(R.bool.prefs_cms_hardware_key_enabled))
				PreferenceHelper.removePreference(this, "hardwareKey", prefCat);
		} else {
			// Orientation
			if (!r.getBoolean(R.bool.prefs_orientation_enabled))
				PreferenceHelper.removePreference(this, "orientation", prefCat);

			// Start on boot
			if (!r.getBoolean(R.bool.prefs_start_on_boot_enabled))
				PreferenceHelper.removePreference(this, "startOnBoot", prefCat);

			// Action bar mode
			if (!r.getBoolean(R.bool.prefs_action_bar_mode_enabled))
				PreferenceHelper.removePreference(this, "actionBarMode", prefCat);

			// Action bar display duration
			if (!r.getBoolean(R.bool.prefs_action_bar_duration_enabled))
				PreferenceHelper.removePreference(this, "actionBarDisplayDuration", prefCat);

			// Screen Dimensions
			if (!r.getBoolean(R.bool.prefs_prefs_screen_dimensions_enabled))
				PreferenceHelper.removePreference(this, "screenDimensions", prefCat);

			if (!r.getBoolean(R.bool.prefs_expire_modified_layouts_enabled))
				PreferenceHelper.removePreference(this, "expireModifiedLayouts", prefCat);

			if (!r.getBoolean(R.bool.prefs_update_start_time_enabled))
				PreferenceHelper.removePreference(this, "updateStartWindow", prefCat);

			if (!r.getBoolean(R.bool.prefs_update_end_time_enabled))
				PreferenceHelper.removePreference(this, "updateEndWindow", prefCat);
		}

		prefCat = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_debug");

		// Check Su
		if (!r.getBoolean(R.bool.prefs_check_su_enabled))
			PreferenceHelper.removePreference(this, "checkSu", prefCat);
		else
			findPreference("checkSu").setOnPreferenceClickListener(new SuClickListener());

		// LetsEncrypt Root CA
		if (!r.getBoolean(R.bool.prefs_check_lerootca_enabled))
			PreferenceHelper.removePreference(this, "checkLeRootCa", prefCat);
		else
			findPreference("checkLeRootCa").setOnPreferenceClickListener(new PreferenceClickListener(0));

		// Install with adb
		if (!r.getBoolean(R.bool.prefs_install_with_adb_enabled))
			PreferenceHelper.removePreference(this, "installWithAdb", prefCat);

		// Check datetime on start
		if (!r.getBoolean(R.bool.prefs_check_datetime_on_start_enabled))
			PreferenceHelper.removePreference(this, "checkDateTimeOnStart", prefCat);

		// Restart wifi on connection failure
		if (!r.getBoolean(R.bool.prefs_restart_wifi_on_connection_failure_enabled))
			PreferenceHelper.removePreference(this, "restartWifiOnConnectionFailure", prefCat);

		// Version 3 shows the advanced debug fields if settings allow.
		if (AppState.getVersionCode(getActivity().getApplicationContext(), true) == 3) {
			// Advanced
			// Auto restart
			if (!r.getBoolean(R.bool.prefs_auto_restart_enabled))
				PreferenceHelper.removePreference(this, "autoRestart", prefCat);

			// Delay
			if (!r.getBoolean(R.bool.prefs_start_on_boot_delay_enabled))
				PreferenceHelper.removePreference(this, "startOnBootDelay", prefCat);

			// Blacklist video
			if (!r.getBoolean(R.bool.prefs_debug_blacklist_video_enabled))
				PreferenceHelper.removePreference(this, "blacklistVideo", prefCat);

			// Store HTML on internal storage
			if (!r.getBoolean(R.bool.prefs_store_html_on_internal_storage_enabled))
				PreferenceHelper.removePreference(this, "storeHtmlOnInternal", prefCat);

			// Max Log Age
			if (!r.getBoolean(R.bool.prefs_max_log_age_enabled)) {
				PreferenceHelper.removePreference(this, "maxLogAge", prefCat);
			}

			// Screen shot via intent
			if (!r.getBoolean(R.bool.prefs_screenshot_intent_enabled))
				PreferenceHelper.removePreference(this, "screenShotIntent", prefCat);

			// WebView Plugin state
			if (!r.getBoolean(R.bool.prefs_webview_plugin_state_enabled)) {
				PreferenceHelper.removePreference(this, "webViewPluginState", prefCat);
			}

			// Hardware accelerated WebView render mode
			if (!r.getBoolean(R.bool.prefs_hardware_accelerate_webview_state_enabled)) {
				PreferenceHelper.removePreference(this, "hardwareAccelerateWebViewMode", prefCat);
			}
		}

		// Backup to config server
		if (!r.getBoolean(R.bool.prefs_backup_config_enabled) || !GeoUtils.hasPermission())
			PreferenceHelper.removePreference(this, "backup", prefCat);
		else
			findPreference("backup").setOnPreferenceClickListener(new PreferenceClickListener(1));

		// Prevent disable via adb
		if (!r.getBoolean(R.bool.prefs_prevent_disable_adb_enabled) || !GeoUtils.hasPermission())
			PreferenceHelper.removePreference(this, "preventDisableAdb", prefCat);

		// About: the dialog with the version
		findPreference("about").setOnPreferenceClickListener(preference -> {
			new AboutDialogFragment().show(getFragmentManager(), "about");
			return true;
		});
	}

	@Override
	public final void onStart() {
		super.onStart();

		// onStop unregisters, so registering again here keeps the status events coming after the
		// fragment returns to the foreground, for example from the splash image picker.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public final void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	/**
	 * findPreference returns null when this preference was removed because its feature flag is
	 * off. The NullPointerException is swallowed so a late status event does nothing.
	 */
	public void onEventMainThread(SuStatusEvent event) {
		try {
			findPreference("checkSu").setSummary(event.message);
		} catch (NullPointerException npe) {
		}
	}

	public void onEventMainThread(LeRootCaStatusEvent event) {
		try {
			findPreference("checkLeRootCa").setSummary(event.message);
		} catch (NullPointerException npe) {
		}
	}

	public void onEventMainThread(BackupStatusEvent event) {
		try {
			findPreference("backup").setSummary(event.message);
		} catch (NullPointerException npe) {
		}
	}

	/**
	 * Runs off the main thread because it does network and file I/O. The result comes back only
	 * through a BackupStatusEvent, which the main-thread handler shows as the preference summary.
	 */
	public void onEventAsync(BackupConfigEvent event) {
		Response response = null;
		String message;

		try {
			// Create an http client with a 10 second connect timeout
			OkHttpClient client = AppState.httpClient
					.newBuilder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.build();

			// Build the configuration to back up
			JSONObject jsonBackup = new JSONObject();

			jsonBackup.put("hardwareKey", Configuration.hardwareKey);
			jsonBackup.put("cmsUrl", Configuration.serverAddress);
			jsonBackup.put("cmsKey", Configuration.serverKey);
			jsonBackup.put("licenceKey", Configuration.emailAddress);

			// java.time.Clock needs API 26, so older devices send the backup without a timeZone
			// field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				jsonBackup.put("timeZone", Clock.systemDefaultZone().getZone().toString());
			}

			// Commands
			JSONArray jsonCommands = new JSONArray();
			for (Command c : Configuration.commands) {
				// Each command has its own try so that one malformed command is logged and skipped
				// without aborting the whole backup.
				try {
					// Process only wifi commands
					if (c.commandString.startsWith("wifi|")) {
						JSONObject jsonCommand = new JSONObject();
						jsonCommand.put("command", c.commandString);

						// split takes a regex, so the pipe is escaped to split on a literal "|".
						// Field 2 holds the certificate type and field 7, when present, the root
						// CA file name.
						String[] commandParts = c.commandString.split("\\|");

						// Do we have a certificate command?
						if (commandParts[2].equalsIgnoreCase("p12") || commandParts[2].equalsIgnoreCase("pfx")) {
							// Add the certificate to the json
							File certificate = DurationStore.getCertificateFile(getContext(), commandParts[2]);
							jsonCommand.put("certName", certificate);
							jsonCommand.put("cert", Base64.encodeToString(Files.toByteArray(certificate), Base64.DEFAULT));
						}

						// Do we have a Root CA command?
						if (commandParts.length > 7) {
							// Add the certificate to the json
							String rootCaFilename = commandParts[7];
							// Only a bare file name is accepted. A name with a directory part,
							// such as "../x", has getName() "x", so it fails this check and the
							// command is skipped.
							if (!new File(rootCaFilename).getName().equals(rootCaFilename)) {
								throw new IOException("Invalid root CA file name");
							}
							jsonCommand.put("rootCaFilename", rootCaFilename);
							// Reads the root CA from the user-added certificate store through the
							// device shell, with the full path quoted as one argument.
							jsonCommand.put("rootCa", DeviceAdmin.runShell(getContext(), "cat " + shellQuote("/data/misc/user/0/cacerts-added/" + rootCaFilename)).output.toString());
						}

						// Add to the collection
						jsonCommands.put(jsonCommand);
					}
				} catch (Exception e) {
					LogManager.getLogger("XFA:SettingsFragment").error("BackupConfigEvent: unable to save wifi information");
				}
			}

			jsonBackup.put("commands", jsonCommands);

			// Build the JSON to send to the backup server
			JSONObject json = new JSONObject();

			// Colons are stripped, so "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff".
			json.put("macAddress", GeoUtils.getNetworkInfo(getContext().getApplicationContext()).getMacAddress().replace(":", ""));
			json.put("platform", "Android");
			json.put("device", Build.MODEL);
			// The backup is nested as a JSON string, not as an object, so the receiver must parse
			// it a second time.
			json.put("data", jsonBackup.toString());

			// Call
			Request request = new Request.Builder()
					.url(Configuration.backupServiceUrl)
					.header("X-DSD-BCKP-PSK", BACKUP_PSK)
					.post(RequestBody.create(json.toString(), MediaType.parse("application/json")))
					.build();

			response = client.newCall(request).execute();

			// A non-2xx reply becomes an exception, so its message is what the user sees in the
			// backup summary.
			if (!response.isSuccessful())
				throw new Exception("Backup failed. Cannot reach backup service or service returned a failure code");

			message = "Backup completed.";
		} catch (Exception e) {
			// getMessage() may be null, in which case the posted status carries no text.
			message = e.getMessage();
		} finally {
			// The body is closed on both the success and failure paths so the connection goes back
			// to the client's pool.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}

		BackupStatusEvent status = new BackupStatusEvent();
		status.message = message;
		EventBus.getDefault().post(status);
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes so the shell treats it as one literal word. Each
		// embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void onEventAsync(LeRootCaCheckEvent event) {
		try {
			// Install the LetsEncrypt Root CA if it is not installed yet
			LetsEncryptCa le = new LetsEncryptCa(getActivity().getApplicationContext());
			// When the CA is already present, the user is only told it is available and nothing is
			// installed.
			if (LetsEncryptCa.isInstalled())
				EventBus.getDefault().post(new LeRootCaStatusEvent(getString(R.string.pref_lerootca_available)));
			else {
				le.install();
				EventBus.getDefault().post(new LeRootCaStatusEvent(getString(R.string.pref_lerootca_installed)));
			}
		} catch (Exception e) {
			LogManager.getLogger("XFA:SettingsFragment").error("Error checking LetsEncrypt Root CA from settings: %s", e.getMessage());
			EventBus.getDefault().post(new LeRootCaStatusEvent(e.getMessage()));
		}
	}

	public void onEventAsync(CheckSuEvent event) {
		// Builds that run with the system uid report sh as available without probing for su.
		if (getResources().getBoolean(R.bool.is_system_uid)) {
			EventBus.getDefault().post(new SuStatusEvent(getString(R.string.pref_sh_available)));
		} else {
			if (ShellUtils.isSuccessful(ShellUtils.resolve("su", ShellUtils.searchPaths), true))
				EventBus.getDefault().post(new SuStatusEvent(getString(R.string.pref_su_available)));
			else
				EventBus.getDefault().post(new SuStatusEvent(getString(R.string.pref_su_not_available)));
		}
	}

	public void onEventBackgroundThread(RefreshEvent event) {
		// Both tasks run on the shared Dispatcher's executor. The stats task (kind 1) is queued
		// before the logs task (kind 0).
		BackgroundTask statsTask = new BackgroundTask(getActivity().getApplicationContext(), 1);
		(statsTask.dispatcher = Dispatcher.instance).executor.execute(statsTask);

		BackgroundTask logsTask = new BackgroundTask(getActivity().getApplicationContext(), 0);
		(logsTask.dispatcher = Dispatcher.instance).executor.execute(logsTask);
	}

	public void onEventBackgroundThread(MoveLibraryEvent event) {
		// Move the files
		File sourceLocation = new File(event.sourcePath);

		// Only files accepted by LibraryFileFilter are moved.
		File[] files = sourceLocation.listFiles(new LibraryFileFilter());
		// A missing or unreadable source has no files to move.
		if (files == null) files = new File[0];
		int failures = 0;
		for (File file : files) {
			File targetLocation = new File(event.destinationPath, file.getName());

			boolean success = false;
			try {
				// The source is deleted only after the copy succeeds. A failed copy or a failed
				// delete counts as one failure, and a failed delete leaves the file in both
				// places.
				Files.copy(file, targetLocation);
				success = file.delete();
			} catch (IOException ioe) {
			}

			if (!success) {
				failures++;
			}
		}

		// Reports the number of files attempted and the failures, for example "Library move moved
		// 10,2 failures.".
		Dispatcher.report(new LogEntry(getActivity().getApplicationContext(), 2, "setStorageLocation", "Library move moved " + files.length + "," + failures + " failures."), true);
	}
}
