package app.appointment.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.appointment.AppointmentActivity;

/**
 * Once clicked, goes to previous page.
 */
public class PreviousPageClickListener implements View.OnClickListener {

    /**
     * Activity that is sent to the previous page.
     */
    public final AppointmentActivity activity;

    /**
     * Dialog dismissed on click.
     */
    public final Dialog dialog;

    /**
     * @param activity Activity that is sent to the previous page.
     * @param dialog   Dialog dismissed on click.
     */
    public PreviousPageClickListener(final AppointmentActivity activity, final Dialog dialog) {
        super();

        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Closes the popup window, and goes to the previous page.
     *
     * @param view Clicked view.
     */
    @Override
    public void onClick(final View view) {
        dialog.dismiss();
        // The dialog is closed first. Then the activity is sent back a page, with null as the
        // argument.
        activity.previousPage(null);
    }
}
