/*
 * Lets the user pick one of two service types once a location is known, then moves on to the
 * service list. onCreate copies the three location extras into fields, and openService forwards
 * those same values with a type code to ServiceActivity, so the extras carry the booking state
 * from screen to screen. The call button opens the phone dialer, and previousPage goes back to
 * LocationActivity.
 */
package com.application.primp.servicetype;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.primp.R;
import com.application.primp.location.LocationActivity;
import com.application.primp.service.ServiceActivity;

/**
 * 
 * Activity where User choose type of service they would like 
 *
 */
public class ServiceTypeActivity extends Activity implements View.OnClickListener {
	
	public ImageView blowTypeButton;
	public ImageView makeupTypeButton;
	public Button callButton;
	
	public String locationChosen;
	public String locationName;
	public String locationUserDisplay;
	
	public TextView locationText;
	
	
	/** 
	 * Open the Service Activity to choose a Service of the given type.
	 * 
	 * @param serviceType the chosen service type
	 */
	public void openService(String serviceType) {
		Intent intent = new Intent(ServiceTypeActivity.this,ServiceActivity.class);
		
		// The same extra keys read in onCreate are written back unchanged, so the next screen gets
		// the location exactly as this one received it.
		intent.putExtra("LOCATION_CHOOSED", locationChosen);
    	intent.putExtra("LOCATION_NAME", locationName);
    	intent.putExtra("LOCATION_USER_DISPLAY", locationUserDisplay);
		
		intent.putExtra("SERVICE_TYPE", serviceType);
		
		// Calling finish before startActivity takes this screen off the back stack, so leaving
		// ServiceActivity does not return here.
		ServiceTypeActivity.this.finish();
		startActivity(intent);
	
	}
	
	/**
	 * This override does not call super, so the back button has no effect on this screen.
	 */
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.blow_type:
			// Each image button maps to a fixed type code that is passed as a string to
			// openService.
			openService("170");
			break;
		case R.id.makeup_type:
			openService("156");
			break;
		case R.id.button_callus:
			// ACTION_DIAL only fills in the dialer and needs no call permission, so the user still
			// has to place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:15555550100"));
	    	startActivity(intent);
		
		}
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicetype);
		
		Intent intent = getIntent();
		// The launching intent must carry extras because getExtras is dereferenced directly; a
		// missing key only yields a null string.
		locationChosen = intent.getExtras().getString("LOCATION_CHOOSED");
		locationName = intent.getExtras().getString("LOCATION_NAME");
		locationUserDisplay = intent.getExtras().getString("LOCATION_USER_DISPLAY");
		
		blowTypeButton = (ImageView) findViewById(R.id.blow_type);
		blowTypeButton.setOnClickListener(this);
		makeupTypeButton = (ImageView) findViewById(R.id.makeup_type);
		makeupTypeButton.setOnClickListener(this);
		
		locationText = (TextView) findViewById(R.id.choosen_location);
		locationText.setText(locationUserDisplay);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
	    locationText.setTypeface(font);
	    
	    callButton = (Button) findViewById(R.id.button_callus);
	    callButton.setOnClickListener(this);
		callButton.setTypeface(font);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * Initialize Intent to go previous Activity. 
	 * 
	 * @param view the clicked view
	 */
	public void previousPage(View view) {
        // The intent carries no extras back to LocationActivity.
        Intent intent = new Intent(this, LocationActivity.class);
        this.finish();
        startActivity(intent);
    }
	

}
