/*
 * Closes the dialog handed to its constructor whenever the view it is attached to is clicked.
 */
package app.appointment.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.appointment.AppointmentActivity;

public class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;


    public DismissClickListener(final AppointmentActivity activity, final Dialog dialog) {
        super();
        this.dialog = dialog;

    }

    @Override
    public void onClick(final View view) {
        dialog.dismiss();
    }
}
