/*
 * Shows the available time slots for one chosen day as a list. onCreate reads the location,
 * service and day extras and splits the comma-separated TIME_ARRAY into entries. It turns each
 * entry's time of day into a 12-hour label, then hands the labels, the matching raw entries and
 * every booking extra to TimeAdapter. The call button opens the dialer, and any other click goes
 * back to CalendarActivity with the location and service extras.
 */
package com.application.primp.time;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.text.TextHelper;
import app.time.ui.TimeAdapter;
import app.time.ui.TimeSlot;

import com.application.primp.R;
import com.application.primp.calendar.CalendarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeActivity extends Activity implements View.OnClickListener{
	
	public TimeAdapter timeAdapter;
	
	public ListView timeList;
	public ImageView backArrow;
	public Button callButton;
	public TextView locationLabel;
	
	//For Setting Up Custom List View
	public ArrayList<TimeSlot> timeSlots = new ArrayList<TimeSlot>();

	public String locationUserDisplay;
	public String locationChosen;
	public String locationName;
	public String serviceChosen;
	public String serviceName;
	public String serviceType;
	public String serviceDuration;
	public String day;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time);
		
		backArrow=(ImageView)findViewById(R.id.arrow_btn_time);
		backArrow.setOnClickListener(this);
		
		Intent intent = getIntent();
		locationChosen = intent.getExtras().getString("LOCATION_CHOOSED");
		locationName = intent.getExtras().getString("LOCATION_NAME");
		locationUserDisplay = intent.getExtras().getString("LOCATION_USER_DISPLAY");
		serviceChosen = intent.getExtras().getString("SERVICE_CHOOSED");
		serviceName = intent.getExtras().getString("SERVICE_NAME");
		serviceType = intent.getExtras().getString("SERVICE_TYPE");
		serviceDuration = intent.getExtras().getString("SERVICE_DURATION");
		day = intent.getExtras().getString("DAY");
		
		locationLabel = (TextView) findViewById(R.id.choosen_location);
		locationLabel.setText(locationUserDisplay);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
		locationLabel.setTypeface(font);
		
		callButton = (Button) findViewById(R.id.button_callus);
		callButton.setOnClickListener(this);
		callButton.setTypeface(font);
		
		
		// DAY_FORMATTED is not shown here; it is only passed on to the adapter.
		String dayFormatted = intent.getExtras().getString("DAY_FORMATTED");
		String availString =intent.getExtras().getString("TIME_ARRAY");
		// TIME_ARRAY must be present, because split is called on it directly; each comma-separated
		// piece is then handled as one timestamp.
		String[] availTime = availString.split(",");
		
		System.out.println(TextHelper.startBuilder("TIMEZONE ==>").append(intent.getExtras().getString("TIME_ARRAY")).toString());
		
		timeSlots.clear();
		
		Calendar calendar = Calendar.getInstance();
		ArrayList<String> developedTimes = new ArrayList<String>();
		// Each entry needs at least 19 characters, since subSequence(11, 19) runs before the try.
		// A shorter entry throws out of onCreate instead of being skipped.
		for(int i=0; i<availTime.length; i++){
			// time of day part of the timestamp (HH:mm:ss)
			String time = (String)availTime[i].subSequence(11, 19);
			Log.d("TimeZone Calender =>", time);
			try {
			     // Worked example: if the time text is 14:30:00 and the format yields "2:30 PM.",
			     // the lines below cut off the last two characters, add a dot and put them back.
			     // That gives "2:30 P.M.", and upper-casing then sets the case of the letters.
			     final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			     final Date dateObj = sdf.parse(time);
			     String strNewTime = (String) DateFormat.format("h:mm aa.", dateObj);
			     String label = strNewTime.substring(0,strNewTime.length() - 2);
			     label = label + "." + strNewTime.substring(strNewTime.length()- 2, strNewTime.length());
			     label = label.toUpperCase();
			     timeSlots.add(new TimeSlot(label));
			     System.out.println("Time Set ==>" +label);
				     // Raw entries are kept only after a successful parse, so developedTimes stays
				     // index-aligned with timeSlots.
				     developedTimes.add(availTime[i]);
			} catch (final Exception e) {
			     e.printStackTrace();
			}
		}
				 timeList=(ListView) findViewById(R.id.time_list);

				 // The adapter also gets the unsplit TIME_ARRAY and every booking extra, so all
				 // booking data passes on through it.
				 timeAdapter = new TimeAdapter(this,timeSlots,developedTimes,intent.getExtras().getString("TIME_ARRAY"), locationChosen, locationName, locationUserDisplay, serviceChosen, serviceName, serviceType, serviceDuration, day, dayFormatted);
				 timeList.setAdapter(timeAdapter);
				 

				 timeAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.time, menu);
		return true;
	}
	
	@Override
    public void onBackPressed() {
      
    }

	@Override
	public void onClick(View v) {
		// Only the call button and the back arrow register this listener, so any other click here
		// comes from the back arrow.
		if (v.getId() == R.id.button_callus)
		{
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:15555550100"));
	    	startActivity(intent);
		}else {
			previousPage(v);
		}
	}
	
	/**
	 * DAY and the time data are not sent back, and this activity is not finished, so it stays on
	 * the back stack under the calendar screen.
	 */
	public void previousPage (View view) {
        Intent intent = new Intent(this, CalendarActivity.class);
        
        intent.putExtra("LOCATION_CHOOSED", locationChosen);
    	intent.putExtra("LOCATION_NAME", locationName);
    	intent.putExtra("LOCATION_USER_DISPLAY", locationUserDisplay);
    	intent.putExtra("SERVICE_CHOOSED", serviceChosen);
    	intent.putExtra("SERVICE_NAME", serviceName);
    	intent.putExtra("SERVICE_TYPE", serviceType);
    	intent.putExtra("SERVICE_DURATION", serviceDuration);
        startActivity(intent);
    }

}
