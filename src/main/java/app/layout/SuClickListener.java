package app.layout;

import android.preference.Preference;

import de.greenrobot.event.EventBus;

import app.events.CheckSuEvent;

/**
 * Asks the settings screen to check for su.
 */
public final class SuClickListener implements Preference.OnPreferenceClickListener
{
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        EventBus.getDefault().post(new CheckSuEvent());
        return true;
    }
}
