/*
 * Dialog button handler that cancels the dialog, then leaves the download activity with no result;
 * the activity field must be set before a click.
 */
package dalvenor.kamap.wymiana;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    c_act_wymiana_pobierz activity;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        activity.cofnij_bez_wyniku();
    }
}
