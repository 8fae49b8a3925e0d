/*
 * Screen shown after a service is picked, asking whether to add another: tapping a type image
 * reopens the service list for that type, the no-service text goes on to the calendar with the
 * current selection, and the call button opens the dialer. onCreate copies every location and
 * service value from the launching intent into fields, and each navigation method forwards some of
 * them. Each navigation method finishes this screen before starting the next, so it never stays on
 * the back stack.
 */
package com.application.primp.addservice;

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
import com.application.primp.calendar.CalendarActivity;
import com.application.primp.service.ServiceActivity;

public class AddServiceActivity extends Activity implements View.OnClickListener {

    public ImageView blowTypeButton;
    public ImageView makeupTypeButton;
    public TextView noservice;
    public TextView titleText;
    public TextView choosen_location;
    public Button callus;

    public String loc_choosed;
    public String loc_name;
    public String loc_user_display;
    public String service_choosed;
    public String service_name;
    public String service_duration;
    public String service_type;

    /**
     * Only the location and the given type are forwarded; this intent carries no service selection
     * extras.
     */
    public void goToServiceType(String param) {

	Intent intent = new Intent(this, ServiceActivity.class);
	intent.putExtra("LOCATION_CHOOSED", loc_choosed);
	intent.putExtra("LOCATION_NAME",loc_name);
	intent.putExtra("LOCATION_USER_DISPLAY", loc_user_display);	
	intent.putExtra("SERVICE_TYPE", param);
	finish();
	startActivity(intent);
    }

    /**
     * Forwards the whole selection unchanged to the calendar; it takes a View so it matches the
     * signature of a layout click handler.
     */
    public void notBook(View view) {

	Intent intent = new Intent(this, CalendarActivity.class);
	intent.putExtra("LOCATION_CHOOSED", loc_choosed);
	intent.putExtra("LOCATION_NAME",loc_name);
	intent.putExtra("LOCATION_USER_DISPLAY", loc_user_display);	
	intent.putExtra("SERVICE_CHOOSED",service_choosed);
	intent.putExtra("SERVICE_NAME",service_name);
	intent.putExtra("SERVICE_TYPE", service_type);
	intent.putExtra("SERVICE_DURATION",service_duration);

	finish();
	startActivity(intent);
    }

    @Override
    public void onBackPressed() {
	// Back press is ignored on this screen
    }

    @Override
    public void onClick(View v) {

	// Dispatches on the tapped view's id; an id not listed below does nothing.
	switch(v.getId()) {
	case R.id.text_no_service:
	    notBook(v);
	    break;
	case R.id.button_callus:
	    Intent intent = new Intent(Intent.ACTION_DIAL);
	    // ACTION_DIAL opens the dialer with the number filled in without placing the call, so no
	    // call permission is needed.
	    intent.setData(Uri.parse("tel:15555550123"));
	    startActivity(intent);
	    break;
	case R.id.blow_type:
	    // Each type image sends a fixed type code to the service screen as SERVICE_TYPE.
	    goToServiceType("170");
	    break;
	case R.id.makeup_type:
	    goToServiceType("156");
	    break;
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_servicetype);
	Intent myIntent = getIntent();
	// getExtras() returns null when the intent has no extras, so this screen must be started with
	// an intent that carries them; a key that is absent leaves its field null.
	loc_choosed = myIntent.getExtras().getString("LOCATION_CHOOSED");
	loc_name = myIntent.getExtras().getString("LOCATION_NAME");
	loc_user_display = myIntent.getExtras().getString("LOCATION_USER_DISPLAY");
	service_choosed = myIntent.getExtras().getString("SERVICE_CHOOSED");
	service_name = myIntent.getExtras().getString("SERVICE_NAME");
	service_duration = myIntent.getExtras().getString("SERVICE_DURATION");
	service_type = myIntent.getExtras().getString("SERVICE_TYPE");

	{
	    titleText = (TextView) findViewById(R.id.servicetype_title);
	    titleText.setText("Would you like to add another service?");
	}
	{
	    choosen_location = (TextView) findViewById(R.id.choosen_location);
	    choosen_location.setText(loc_user_display);
	    // The font path is relative to the app's assets folder.
	    choosen_location.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
	}
	{
	    callus = (Button) findViewById(R.id.button_callus);
	    callus.setOnClickListener(this);
	    callus.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
	}
	{
	    View img3 =findViewById(R.id.imageView3);
	    img3.setVisibility(View.GONE);				
	}
	{
	    blowTypeButton = (ImageView) findViewById(R.id.blow_type);
	    blowTypeButton.setOnClickListener(this);
	}
	{
	    makeupTypeButton = (ImageView) findViewById(R.id.makeup_type);
	    makeupTypeButton.setOnClickListener(this);
	}
	{
	    noservice = (TextView) findViewById(R.id.text_no_service);
	    // Made visible explicitly, so the no-service option shows on this screen whatever the
	    // layout's default is.
	    noservice.setVisibility(View.VISIBLE);
	    noservice.setOnClickListener(this);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returning true makes the inflated options menu be shown.
	getMenuInflater().inflate(R.menu.menu, menu);
	return true;
    }

    /**
     * Returns to the service list for the type this screen received, keeping the location but
     * passing no service selection.
     */
    public void previousPage(View view) {

	Intent intent = new Intent(this, ServiceActivity.class);
	intent.putExtra("LOCATION_CHOOSED", loc_choosed);
	intent.putExtra("LOCATION_NAME",loc_name);
	intent.putExtra("LOCATION_USER_DISPLAY", loc_user_display);	
	intent.putExtra("SERVICE_TYPE",service_type);
	finish();
	startActivity(intent);

    }
}
