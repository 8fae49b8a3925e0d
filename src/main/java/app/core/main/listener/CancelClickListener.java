/*
 * Dismisses its dialog, then opens CardActivity's appointment summary. ConfirmClickListener
 * attaches it to the OK of its error dialog.
 */
package app.core.main.listener;

import android.app.Dialog;
import android.view.View;

import com.application.primp.card.CardActivity;

/**
 * Closes the dialog and opens the appointment summary.
 */
public class CancelClickListener implements View.OnClickListener {

    public final CardActivity activity;
    public final Dialog dialog;

    public CancelClickListener(CardActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        CardActivity.openAppointmentSummary(activity);
    }
}
