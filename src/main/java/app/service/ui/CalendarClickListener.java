/*
 * Closes the dialog and opens the calendar screen with the location and service selection taken
 * from the activity, then clears the activity's selection fields and closes it.
 */
package app.service.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.application.primp.calendar.CalendarActivity;
import com.application.primp.service.ServiceActivity;

public class CalendarClickListener implements View.OnClickListener {
    public final ServiceActivity activity;
    public final Dialog dialog;

    public CalendarClickListener(ServiceActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
	dialog.dismiss();
	Intent intent = new Intent(activity, CalendarActivity.class);
	// These are the same extra keys used on the add-service path, so the calendar screen reads the
	// values under the names shared by the booking screens.
	intent.putExtra("LOCATION_CHOOSED", activity.locationId);
	intent.putExtra("LOCATION_NAME", activity.locationName);
	intent.putExtra("LOCATION_USER_DISPLAY", activity.locationDisplayName);
	intent.putExtra("SERVICE_CHOOSED", activity.selectedIds);
	intent.putExtra("SERVICE_NAME", activity.selectedNames);
	intent.putExtra("SERVICE_TYPE", activity.serviceType);
	intent.putExtra("SERVICE_DURATION", activity.selectedDurations);

	// Cleared only after the extras are put, because putExtra reads these fields at the moment it
	// is called.
	activity.selectedIds = null;
	activity.selectedNames = null;
	activity.selectedDurations = null;

	activity.finish();
	activity.startActivity(intent);
    }
}
