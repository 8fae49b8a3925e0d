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
	Intent intent2 = new Intent(activity, CalendarActivity.class);
	intent2.putExtra("LOCATION_CHOOSED", activity.locationId);
	intent2.putExtra("LOCATION_NAME", activity.locationName);
	intent2.putExtra("LOCATION_USER_DISPLAY", activity.locationDisplayName);
	intent2.putExtra("SERVICE_CHOOSED", activity.selectedIds);
	intent2.putExtra("SERVICE_NAME", activity.selectedNames);
	intent2.putExtra("SERVICE_TYPE", activity.serviceType);
	intent2.putExtra("SERVICE_DURATION", activity.selectedDurations);

	activity.selectedIds = null;
	activity.selectedNames = null;
	activity.selectedDurations = null;

	activity.finish();
	activity.startActivity(intent2);
    }
}
