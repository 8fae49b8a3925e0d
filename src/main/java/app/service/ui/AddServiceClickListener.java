/*
 * Handles a tap in a dialog on the service screen by closing the dialog and opening the
 * add-service screen, passing on the location and the current service selection read from the
 * activity's public fields.
 */
package app.service.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.application.primp.addservice.AddServiceActivity;
import com.application.primp.service.ServiceActivity;

public class AddServiceClickListener implements View.OnClickListener {
    public final ServiceActivity activity;
    public final Dialog dialog;
    public AddServiceClickListener(ServiceActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Closed before the activity finishes, so the dialog window is not left open on a
        // finishing activity.
        dialog.dismiss();
        Intent intent = new Intent(activity,AddServiceActivity.class);
        intent.putExtra("LOCATION_CHOOSED", activity.locationId);
        intent.putExtra("LOCATION_NAME", activity.locationName);
        intent.putExtra("LOCATION_USER_DISPLAY", activity.locationDisplayName);
        intent.putExtra("SERVICE_CHOOSED", activity.selectedIds);
        intent.putExtra("SERVICE_NAME", activity.selectedNames);
        intent.putExtra("SERVICE_DURATION", activity.selectedDurations);
        intent.putExtra("SERVICE_TYPE", activity.serviceType);
        // Finishing removes the service screen from the back stack, so Back from the add-service
        // screen does not return to it.
        activity.finish();
        activity.startActivity(intent);

    }
}
