/*
 * Shows the confirmation screen for a booked appointment. Location, service, day, time and note
 * come from the previous screen's intent extras, and the customer name comes from SessionStore.
 * The next button opens MenuActivity, and the call-us button opens the phone dialer with a fixed
 * number.
 */
package com.application.primp.appointmentsummary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.helper.SessionStore;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;

public class AppointmentSummaryActivity extends Activity implements View.OnClickListener{
	
	   public Button nextButton,callUsButton;
	   public TextView notesText;
	   public SessionStore userProfile;
	   public String locationName,serviceName,timeFormatted,day,note;
	   public TextView locationText;
	   public TextView dateText;

	   public TextView timeText;
	   public TextView serviceText, nameText;

	   public static final int ZERO = 0;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_appointment_details);

	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            }
	        }, 2000);

	        // The session store is created before the text views are filled because the name line
	        // further down reads the customer name from it.
	        userProfile = new SessionStore(getApplicationContext());



	        nextButton=(Button)findViewById(R.id.button1_details);

	        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
	        nextButton.setTypeface(font);
	        nextButton.setOnClickListener(this);

	        // Get previous bundle
	        Intent intent = getIntent();

	        // Each value is read from the starting intent under these exact keys, so the screen
	        // that launches this activity has to put them there.
	        locationName = intent.getExtras().getString("LOCATION_NAME");
	        serviceName = intent.getExtras().getString("SERVICE_NAME");
	        day = intent.getExtras().getString("DAY");
	        timeFormatted = intent.getExtras().getString("TIME_FORMATTED");
	        note = intent.getExtras().getString("NOTE");

			callUsButton = (Button) findViewById(R.id.button_callus);
			callUsButton.setOnClickListener(this);
			Typeface callFont = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
			callUsButton.setTypeface(callFont);

	        locationText = (TextView) findViewById(R.id.confirmation_location);
	        locationText.setText(locationName);
	        dateText = (TextView) findViewById(R.id.confirmation_date);
	        dateText.setText(day);
	        timeText = (TextView) findViewById(R.id.confirmation_time);
	        timeText.setText(timeFormatted);
	        serviceText = (TextView) findViewById(R.id.confirmation_service);
	        serviceText.setText(serviceName);
	        nameText = (TextView) findViewById(R.id.confirmation_name);
	        // The name is not passed in the intent; it is the customer name held in the session
	        // store for the current user.
	        nameText.setText(userProfile.getCustomerName());
			notesText = (TextView) findViewById(R.id.confirmation_notes);
			notesText.setText(note);
	    }
	    /**
	     * Starts MenuActivity on top of this screen and does not call finish, so this screen stays
	     * on the back stack.
	     */
	    public void nextPage(View view) {

		    Intent intent = new Intent(this, MenuActivity.class);
		    startActivity(intent);
	    }

		@Override

		public void onBackPressed() {
			// Back navigation is disabled on this screen
		}

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.appointment_details, menu);
	        return true;
	    }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons share this listener, so the view id decides the action; a click on any
		// other view does nothing.
		switch (id) {
			case R.id.button1_details:
				nextPage(v);
				break;
			case R.id.button_callus:
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:15555550123"));
				startActivity(callIntent);
				break;


		}
	}
}
