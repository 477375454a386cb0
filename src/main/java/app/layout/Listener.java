package app.layout;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
public final class Listener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
