package app.appointment.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.appointment.AppointmentActivity;

public class ConfirmClickListener implements View.OnClickListener {

    /**
     * Activity whose cancellation is confirmed.
     */
    public final AppointmentActivity activity;

    /**
     * Dialog dismissed on click.
     */
    public final Dialog dialog;

    /**
     * @param activity Activity whose cancellation is confirmed.
     * @param dialog   Dialog dismissed on click.
     */
    public ConfirmClickListener(final AppointmentActivity activity, final Dialog dialog) {
        super();

        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Dismisses the dialog and confirms the cancellation.
     *
     * @param view Clicked view.
     */
    @Override
    public void onClick(final View view) {
        // The session check gates only a log line. The dialog is dismissed and the cancellation
        // confirmed either way.
        if(activity.session.isValid()) {
            System.out.println(" yes was pressed ");
        }
        dialog.dismiss();
        activity.confirmCancellation();
    }
}
