/*
 * Tries the calendar insert for the CardActivity through AddToCalendarListener.addToCalendar,
 * passing the activity as the Context. On success it opens the appointment summary and returns, so
 * no error dialog is built. On failure it shows a custom_dialog whose OK carries a
 * CancelClickListener, which dismisses that dialog and opens the same summary. Both outcomes
 * therefore end at the summary.
 */
package app.core.main.listener;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.booking.core.cancellation.AddToCalendarListener;

import com.application.primp.R;
import com.application.primp.card.CardActivity;

/**
 * "Yes" to adding the booked appointment to the calendar, then on to the summary; when the
 * calendar can't be written, an error comes first and its OK goes on.
 */
public class ConfirmClickListener implements View.OnClickListener {

    public final CardActivity activity;
    public final Dialog dialog;
    public final Context context;

    public ConfirmClickListener(CardActivity activity, Dialog dialog, Context context) {
        this.activity = activity;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Must come before addToCalendar reads activity.events, which the new event is appended
        // to.
        activity.loadCachedEvents();
        if (AddToCalendarListener.addToCalendar(activity, activity.events, activity.time,
                activity.serviceDuration, activity.serviceName, activity.locationDisplay)) {
            CardActivity.openAppointmentSummary(activity);
            return;
        }
        Dialog error = new Dialog(context);
        error.setContentView(R.layout.custom_dialog);
        error.setTitle("Error");
        ((TextView) error.findViewById(R.id.message1)).setText("Could not find a valid calendar on your device.");
        Button ok = (Button) error.findViewById(R.id.positiveButton);
        ok.setText("OK");
        // Passing the error dialog, not the one dismissed above, is what lets the OK close it.
        ok.setOnClickListener(new CancelClickListener(activity, error));
        error.show();
    }
}
