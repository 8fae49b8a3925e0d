/*
 * Closes the dialog it was built with on any click; the call dialog's CANCEL button uses it so
 * that dialog ends without dialing.
 */
package app.appointment.ui;

import android.app.Dialog;
import android.view.View;

public class CloseClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public CloseClickListener(final AppointmentAdapter adapter, final Dialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        dialog.dismiss();
    }
}
