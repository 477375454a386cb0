/*
 * Turns a preference click into an EventBus event: action 0 posts LeRootCaCheckEvent, and 1 or any
 * other value posts BackupConfigEvent.
 */
package app.layout;

import android.preference.Preference;

import app.events.BackupConfigEvent;
import app.events.LeRootCaCheckEvent;
import de.greenrobot.event.EventBus;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
	public final int action;

	public PreferenceClickListener(int action) {
		this.action = action;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		switch (action) {
		default:
		case 1:
			EventBus.getDefault().post(new BackupConfigEvent());
			// Returning true tells Android the click was handled.
			return true;
		case 0:
			EventBus.getDefault().post(new LeRootCaCheckEvent());
			return true;
		}
	}
}
