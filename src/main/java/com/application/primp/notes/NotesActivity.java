/*
 * Collects an optional free-text note as one step of a booking flow, carrying the choices made on
 * earlier screens forward as Intent string extras. onCreate copies every extra into fields and
 * shows the chosen location. nextPage sends all of them plus the note to the confirmation screen,
 * and previousPage returns all but the time and note values to the time screen. Both finish this
 * activity first, and back is swallowed, so only these handlers move through the flow.
 */
package com.application.primp.notes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.application.primp.R;
import com.application.primp.confirmation.ConfirmationActivity;
import com.application.primp.time.TimeActivity;

public class NotesActivity extends Activity implements OnClickListener {

	public Button nextButton;
	/**
	 * Each field holds the incoming extra of the matching key and is passed on unchanged; an extra
	 * the sender left out stays null here.
	 */
	public String locationName, timeArray, locationChosen, locationDisplay,
			serviceChosen, serviceName, serviceType, serviceDuration, day,
			dayFormatted, time, timeFormatted;
	public EditText noteInput;
	public TextView chosenLocation;
	public Button callUsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);

		nextButton = (Button) findViewById(R.id.button1_notes);
		nextButton.setOnClickListener(this);
		nextButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

		noteInput = (EditText) findViewById(R.id.editText1);

		Intent data = getIntent();

		// getExtras() returns null when the starting Intent carried no extras, so this screen must
		// be opened with extras or onCreate fails on this line.
		timeArray = data.getExtras().getString("TIME_ARRAY");
		locationChosen = data.getExtras().getString("LOCATION_CHOOSED");
		locationName = data.getExtras().getString("LOCATION_NAME");
		locationDisplay = data.getExtras().getString("LOCATION_USER_DISPLAY");
		serviceChosen = data.getExtras().getString("SERVICE_CHOOSED");
		serviceName = data.getExtras().getString("SERVICE_NAME");
		serviceType = data.getExtras().getString("SERVICE_TYPE");
		serviceDuration = data.getExtras().getString("SERVICE_DURATION");
		day = data.getExtras().getString("DAY");
		dayFormatted = data.getExtras().getString("DAY_FORMATTED");
		time = data.getExtras().getString("TIME");
		timeFormatted = data.getExtras().getString("TIME_FORMATTED");
		
		chosenLocation = (TextView) findViewById(R.id.choosen_location);
		// Shows the display form of the location rather than its chosen id or name.
		chosenLocation.setText(locationDisplay);
		chosenLocation.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

		callUsButton = (Button) findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);
		callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notes, menu);
		return true;
	}

	public void nextPage(View view) {
		Intent intent = new Intent(this, ConfirmationActivity.class);
		intent.putExtra("TIME_ARRAY", timeArray);
		intent.putExtra("LOCATION_CHOOSED", locationChosen);
		intent.putExtra("LOCATION_NAME", locationName);
		intent.putExtra("LOCATION_USER_DISPLAY", locationDisplay);
		intent.putExtra("SERVICE_CHOOSED", serviceChosen);
		intent.putExtra("SERVICE_NAME", serviceName);
		intent.putExtra("SERVICE_TYPE", serviceType);
		intent.putExtra("SERVICE_DURATION", serviceDuration);
		intent.putExtra("DAY", day);
		intent.putExtra("DAY_FORMATTED", dayFormatted);
		intent.putExtra("TIME", time);
		intent.putExtra("TIME_FORMATTED", timeFormatted);
		// The note is read at tap time, so an empty field sends an empty string, not null.
		intent.putExtra("NOTE", noteInput.getText().toString());
		
		this.finish();
		startActivity(intent);
	}
	
	/**
	 * Leaves out TIME, TIME_FORMATTED and NOTE, so the time screen gets the location, service and
	 * day but no earlier time pick, and the typed note is dropped.
	 */
	public void previousPage(View view) {
		Intent intent = new Intent(this, TimeActivity.class);
		intent.putExtra("TIME_ARRAY", timeArray);
		intent.putExtra("LOCATION_CHOOSED", locationChosen);
		intent.putExtra("LOCATION_NAME", locationName);
		intent.putExtra("LOCATION_USER_DISPLAY", locationDisplay);
		intent.putExtra("SERVICE_CHOOSED", serviceChosen);
		intent.putExtra("SERVICE_NAME", serviceName);
		intent.putExtra("SERVICE_TYPE", serviceType);
		intent.putExtra("SERVICE_DURATION", serviceDuration);
		intent.putExtra("DAY", day);
		intent.putExtra("DAY_FORMATTED", dayFormatted);
		
		this.finish();
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: the next button, the call button and the back arrow each have a
		// case, and any other id does nothing.
		switch (v.getId()) {
		case R.id.button1_notes:
			nextPage(v);
			break;
		case R.id.button_callus:
			// Opens the dialer with a fixed number prefilled; the user still places the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri
					.parse("tel:15555550100"));
			startActivity(callIntent);
			break;
		case R.id.arrow_btn_notes:
			previousPage(v);
			break;
		}
	}

}
