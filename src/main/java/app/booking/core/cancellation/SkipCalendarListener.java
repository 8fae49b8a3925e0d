package app.booking.core.cancellation;

import android.app.Dialog;

import com.application.primp.cancellation.CancellationActivity;

/**
 * "No" to adding the booked appointment to the calendar: straight to the summary.
 */
public class SkipCalendarListener extends MessageDialogListener {

    public SkipCalendarListener(CancellationActivity activity, Dialog dialog) {
        super(activity, dialog);
    }
}
