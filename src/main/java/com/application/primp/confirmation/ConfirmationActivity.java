/*
 * Shows a summary of a booking assembled on earlier screens and passes the same booking data on to
 * the next or previous screen. onCreate copies thirteen string extras from the launching intent
 * into fields. It shows the location name, day, formatted time, service name and note, plus the
 * customer name from SessionStore. Those fields are then the source for the extras that nextPage
 * sends to CancellationActivity and previousPage sends to NotesActivity. Each navigation finishes
 * this activity before starting the next one, and the back key is swallowed, so moving away
 * depends on the buttons handled in onClick.
 */
package com.application.primp.confirmation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.helper.SessionStore;

import com.application.primp.R;
import com.application.primp.cancellation.CancellationActivity;
import com.application.primp.menu.MenuActivity;
import com.application.primp.notes.NotesActivity;

public class ConfirmationActivity extends Activity implements View.OnClickListener {
    // session object
    public SessionStore userInfo;


    //  views : buttons, input fields,  etc.
    public Button nextButton;
    public Button mainMenuButton;
    public Button callUsButton;

    public TextView locationView;
    public TextView dateView;
    public TextView timeView;
    public TextView serviceView;
    public TextView nameView;
    public TextView notesView;



    /**
     * Booking values copied from the launching intent in onCreate, each under an upper-case key of
     * the same meaning; a key absent from the extras leaves its field null, and that null is
     * forwarded as-is by nextPage and previousPage.
     */
    public String timeArray, locationChosen, locationName, serviceChosen,
            serviceName, serviceType, serviceDuration, day, dayFormatted, time, timeFormatted,
            note, locationUserDisplay;









    /**
     * The empty body means the hardware back key does nothing, so this screen cannot return to the
     * previous activity except through the handlers in onClick.
     */
    @Override
    public void onBackPressed() {
        // to disable back button
    }

    /**
     * Dispatches on the clicked view's id; an id not listed here falls through the switch with no
     * action.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_callus:
                // ACTION_DIAL opens the dialer with the number filled in but leaves placing the
                // call to the user, so no call permission is needed.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:15555550100"));
                startActivity(intent);
                break;

            case R.id.button1_confirmation:
                nextPage(v);
                break;
            case R.id.button2_confirmation:
                intent = new Intent(this, MenuActivity.class);
                // Finishing first drops this screen from the back stack, so leaving the menu will
                // not return here; finish only schedules destruction, so the startActivity call
                // after it still runs.
                this.finish();
                startActivity(intent);
                break;

            case R.id.arrow_btn_confirmation:
                previousPage(v);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        // bind shared object
        userInfo = new SessionStore(this.getApplicationContext());

        // catching the result from the previous activity
        Intent callingActivityIntent = getIntent();

        // Keys must match the sender's spelling exactly, including "CHOOSED", because getString
        // returns null for any key that differs.
        timeArray = callingActivityIntent.getExtras().getString("TIME_ARRAY");
        locationChosen = callingActivityIntent.getExtras().getString("LOCATION_CHOOSED");
        locationName = callingActivityIntent.getExtras().getString("LOCATION_NAME");
        locationUserDisplay = callingActivityIntent.getExtras().getString("LOCATION_USER_DISPLAY");
        serviceChosen = callingActivityIntent.getExtras().getString("SERVICE_CHOOSED");
        serviceName = callingActivityIntent.getExtras().getString("SERVICE_NAME");
        serviceType = callingActivityIntent.getExtras().getString("SERVICE_TYPE");
        serviceDuration = callingActivityIntent.getExtras().getString("SERVICE_DURATION");
        day = callingActivityIntent.getExtras().getString("DAY");
        dayFormatted = callingActivityIntent.getExtras().getString("DAY_FORMATTED");
        time = callingActivityIntent.getExtras().getString("TIME");
        timeFormatted = callingActivityIntent.getExtras().getString("TIME_FORMATTED");
        note = callingActivityIntent.getExtras().getString("NOTE");

        // handling the call us button
        callUsButton = (Button) this.findViewById(R.id.button_callus);
        callUsButton.setOnClickListener(this);
        // The font is loaded from the assets again for every button rather than created once and
        // shared.
        callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

        // customize next button
        nextButton = (Button) this.findViewById(R.id.button1_confirmation);
        nextButton.setOnClickListener(this);
        nextButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

        // customize the main menu button
        mainMenuButton = (Button) this.findViewById(R.id.button2_confirmation);
        mainMenuButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
        mainMenuButton.setOnClickListener(this);

        // initializing the variable that we are going to display to the user
        locationView = (TextView) this.findViewById(R.id.confirmation_location);
        locationView.setText(locationName);
        dateView = (TextView) this.findViewById(R.id.confirmation_date);
        dateView.setText(day);
        timeView = (TextView) this.findViewById(R.id.confirmation_time);
        timeView.setText(timeFormatted);
        serviceView = (TextView) this.findViewById(R.id.confirmation_service);
        serviceView.setText(serviceName);
        nameView = (TextView) this.findViewById(R.id.confirmation_name);
        // Unlike the other displayed values, the customer name comes from the stored session and
        // not from the intent extras.
        nameView.setText(userInfo.getCustomerName());
        notesView = (TextView) this.findViewById(R.id.confirmation_notes);
        notesView.setText(note);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.confirmation, menu);
        return true;
    }

    /**
     * Forwards all thirteen booking fields under the same keys they were read from, so
     * CancellationActivity receives the same set this screen received.
     */
    public void nextPage(View v) {
        Intent intent = new Intent(this, CancellationActivity.class);

        // passing data
        intent.putExtra("TIME_ARRAY", timeArray);
        intent.putExtra("LOCATION_CHOOSED", locationChosen);
        intent.putExtra("LOCATION_NAME", locationName);
        intent.putExtra("LOCATION_USER_DISPLAY", locationUserDisplay);
        intent.putExtra("SERVICE_CHOOSED", serviceChosen);
        intent.putExtra("SERVICE_NAME", serviceName);
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("SERVICE_DURATION", serviceDuration);
        intent.putExtra("DAY", day);
        intent.putExtra("DAY_FORMATTED", dayFormatted);
        intent.putExtra("TIME", time);
        intent.putExtra("TIME_FORMATTED", timeFormatted);
        intent.putExtra("NOTE", note);

        // Finishing before starting the next screen keeps this confirmation out of the back stack.
        this.finish();

        startActivity(intent);
    }

    /**
     * Does the same thing as the main menu button case in onClick.
     */
    public void mainPage(View v) {
        Intent intent = new Intent(this, MenuActivity.class);
        this.finish();
        startActivity(intent);
    }

    /**
     * Rebuilds the booking extras under the keys they were read from and sends them back to
     * NotesActivity, finishing this screen first.
     */
    public void previousPage(View v) {
        Intent intent = new Intent(this, NotesActivity.class);
        intent.putExtra("TIME_ARRAY", timeArray);
        intent.putExtra("LOCATION_CHOOSED", locationChosen);
        intent.putExtra("LOCATION_NAME", locationName);
        intent.putExtra("LOCATION_USER_DISPLAY", locationUserDisplay);
        intent.putExtra("SERVICE_CHOOSED", serviceChosen);
        intent.putExtra("SERVICE_NAME", serviceName);
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("SERVICE_DURATION", serviceDuration);
        intent.putExtra("DAY", day);
        intent.putExtra("DAY_FORMATTED", dayFormatted);
        intent.putExtra("TIME", time);
        intent.putExtra("TIME_FORMATTED", timeFormatted);
        this.finish();
        startActivity(intent);
    }
}
