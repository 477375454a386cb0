/*
 * Reacts to edits of two settings, chosen by action, and always accepts the new value. Action 0
 * drops licensed state when the new licence text differs from the stored address. Action 1 or any
 * other value treats the value as a collection interval in seconds.
 */
package app.layout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;

public final class SettingChangeListener implements Preference.OnPreferenceChangeListener {
	public final SettingsFragment owner;
	public final int action;

	public SettingChangeListener(SettingsFragment settingsFragment, int action) {
		this.action = action;
		this.owner = settingsFragment;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		SettingsFragment settings = this.owner;
		switch (action) {
		default:
		case 1:
			int milliseconds = SettingsFragment.DEFAULT_VALUE;
			// newValue must parse as an integer. Example: "300" is 300000 ms; if that equals
			// collectIntervalMillis nothing is rescheduled, otherwise a repeating RTC alarm to
			// LicenceServiceReceiver starts now at the new interval.
			if (Integer.parseInt(newValue.toString()) * 1000 != Configuration.collectIntervalMillis) {
				Intent servicedIntent = new Intent(settings.getActivity(),
						LicenceServiceReceiver.class);
				// The same intent and request code 0 with FLAG_UPDATE_CURRENT give the same
				// PendingIntent, so setRepeating replaces any earlier alarm for it rather than
				// adding another.
				PendingIntent pi = PendingIntent.getBroadcast(settings.getActivity(), 0,
						servicedIntent, PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) settings.getActivity().getSystemService(
						Context.ALARM_SERVICE);
				am.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),
						Integer.parseInt(newValue.toString()) * 1000L, pi);
			}
			return true;
		case 0:
			int milliseconds2 = SettingsFragment.DEFAULT_VALUE;
			if (!newValue.toString().equalsIgnoreCase(Configuration.emailAddress)) {
				LogManager.getLogger("XFA:SettingsFragment")
						.error("Licence code changed, setting licence to false");
				AppState.setLicenced(settings.getActivity(), false, false);
			}
			return true;
		}
	}
}
