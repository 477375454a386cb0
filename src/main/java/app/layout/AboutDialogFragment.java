/*
 * Builds the About dialog: it inflates a custom layout, sets the title, fills the header with the
 * app name, version name and version code (for example "Name 2.1 R5"), and adds a single Close
 * button.
 */
package app.layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.signage.rjoqhcmffp.R;

import uk.org.galrivio.xmds.AppState;

public class AboutDialogFragment extends DialogFragment {
	public AboutDialogFragment() {}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The parent is null because AlertDialog.Builder attaches the view itself through setView.
		View aboutDialog = inflater.inflate(R.layout.aboutscreen_dialog, null);
		builder.setView(aboutDialog).setTitle(R.string.about_dialog_heading);
		TextView heading = aboutDialog.findViewById(R.id.aboutscreen_dialog_header);
		heading.setText(getResources().getString(R.string.app_name) + " "
				+ AppState.getVersionName(getActivity()) + " R" + AppState.getVersionCode(getActivity()));

		builder.setNegativeButton("Close", new Listener());
		return builder.create();
	}

	public AboutDialogFragment(int ignored) {}
}
