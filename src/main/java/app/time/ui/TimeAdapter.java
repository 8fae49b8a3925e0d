/*
 * Lists the time slots for one day and, when a slot is tapped, opens the notes screen carrying
 * forward the location, service and day data plus the chosen time, then closes the current screen.
 * slots supplies each row's label while times supplies the value sent for the same position, so
 * the two lists must line up index by index and times must be at least as long as slots. The
 * constructor only stores what it is given; all booking values are passed through unchanged.
 */
package app.time.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.helper.SessionStore;
import app.text.TextHelper;
import com.application.primp.R;
import com.application.primp.notes.NotesActivity;

import java.util.ArrayList;

public class TimeAdapter extends BaseAdapter {

    /**
     * Row labels; getCount uses this list's size, so every position must also exist in times.
     */
    public ArrayList<TimeSlot> slots;
    public ArrayList<String> times;
    public Activity activity;

    //Session objects
    public SessionStore prefs;

    //Data passed on Intents
    public String timeArray;
    public String locationName;
    public String locationChoosed;
    public String locationChoosedId;
    public String serviceChoosed;
    public String serviceName;
    public String serviceType;
    public String serviceDuration;
    public String day;
    public String dayFormatted;

    public TimeAdapter(Activity activity, ArrayList<TimeSlot> slots,
	    ArrayList<String> times, String timeArray,
	    String locationChoosedId, String locationName, String locationChoosed,
	    String serviceChoosed, String serviceName, String serviceType,
	    String serviceDuration, String day, String dayFormatted) {
	this.timeArray = timeArray;
	this.locationName = locationName;
	this.locationChoosed = locationChoosed;
	this.locationChoosedId = locationChoosedId;
	this.serviceChoosed = serviceChoosed;
	this.serviceName = serviceName;
	this.serviceType = serviceType;
	this.serviceDuration = serviceDuration;
	this.day = day;
	this.dayFormatted = dayFormatted;
	this.slots = slots;
	this.activity = activity;
	this.times = times;
	// Built from the application context rather than the activity; it is used only for the debug
	// check in the click handler.
	this.prefs = new SessionStore(activity.getApplicationContext());
    }

    @Override
    public int getCount() {
	return slots.size();
    }

    @Override
    public Object getItem(int arg0) {

	// Returns null here and 0 in getItemId, so rows are reached by position only.
	return null;
    }

    @Override
    public long getItemId(int arg0) {
	return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

	if (v == null) {
	    LayoutInflater mInflater = activity.getLayoutInflater();
	    v = mInflater.inflate(R.layout.row_time, null);

	}
	if (v.getTag() != slots.get(position)) {

	    // Final so the click listener below reads the slot bound at this position.
	    final TimeSlot current = slots.get(position);

		v.setTag(slots);

		TextView txt = (TextView) v.findViewById(R.id.textview_time);
		txt.setText(current.label);

		v.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			// Debugging
			if (prefs.isDebug()) {
			    // Prints only when the session store's debug flag is set, e.g. " time choosed +"
			    // followed by the entry in times.
			    System.out.println(TextHelper.startBuilder(" time choosed +")
				    .append(times.get(position)).toString());
			}
			//Debugging end here
			final String time = times.get(position);
			// The notes screen gets both the raw entry from times and the label shown in the row,
			// under TIME and TIME_FORMATTED.
			final String timeFormatted = current.label;

			//Proceed to the notes section
			final Intent intent = new Intent(activity,
				NotesActivity.class);
			intent.putExtra("TIME_ARRAY", timeArray);
			intent.putExtra("LOCATION_CHOOSED", locationChoosedId);
			intent.putExtra("LOCATION_NAME", locationName);
			intent.putExtra("LOCATION_USER_DISPLAY", locationChoosed);
			intent.putExtra("SERVICE_CHOOSED", serviceChoosed);
			intent.putExtra("SERVICE_NAME", serviceName);
			intent.putExtra("SERVICE_TYPE", serviceType);
			intent.putExtra("SERVICE_DURATION", serviceDuration);
			intent.putExtra("DAY",day);
			intent.putExtra("DAY_FORMATTED",dayFormatted);
			intent.putExtra("TIME",time);
			intent.putExtra("TIME_FORMATTED",timeFormatted);

			// Finishing removes the time screen from the back stack, so Back from notes does not
			// return to it.
			activity.finish();
			activity.startActivity(intent);
		    }

		});
	    }

	    return v;

	}
}
