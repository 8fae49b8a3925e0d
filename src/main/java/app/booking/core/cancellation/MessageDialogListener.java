/*
 * Dismisses its dialog before asking the CancellationActivity to open its summary.
 * SkipCalendarListener reuses this click handling unchanged for the "No" answer.
 */
package app.booking.core.cancellation;

import android.app.Dialog;
import android.view.View;

import com.application.primp.cancellation.CancellationActivity;

/**
 * Closes the dialog and opens the appointment summary.
 */
public class MessageDialogListener implements View.OnClickListener {

    public final CancellationActivity activity;
    public final Dialog dialog;

    public MessageDialogListener(CancellationActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.openSummary();
    }
}
