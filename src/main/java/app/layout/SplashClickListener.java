package app.layout;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

/**
 * Opens the image picker for a replacement splash screen; the choice comes back to the settings
 * screen with request code 1.
 */
public final class SplashClickListener implements Preference.OnPreferenceClickListener
{
    public final SettingsFragment fragment;

    public SplashClickListener(SettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        this.fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        return true;
    }
}
