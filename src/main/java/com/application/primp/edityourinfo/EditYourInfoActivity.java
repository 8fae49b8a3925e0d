/*
 * Lets a signed-in customer edit their name, email, phone and password on the registration layout,
 * sending changes through BookerRequests and reacting to replies that arrive as broadcasts.
 * onClick validates and normalizes the input. It then starts a profile update if any profile value
 * differs from SessionStore, or a password update if the two password fields differ.
 * messageReceiver handles the replies: a profile success saves to SessionStore and then chains
 * into the password update or goes to the menu, a password success goes to the menu, and an
 * "invalid access token" reply asks for a new token. tokenReceiver stores the new token and
 * retries whichever update passwordUpdatePending selects.
 */
package com.application.primp.edityourinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.booker.request.BookerRequests;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.text.TextHelper;
import app.storage.AppUtils;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EditYourInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Normalized values set in onClick and sent by updateProfile; messageReceiver writes them into
     * SessionStore after a successful reply, so they must still hold the submitted values when
     * that reply arrives.
     */
    public String firstName, lastName, email, phone;

    /**
     * Holds the result of the most recent connectivity check made by updateProfile or
     * updatePassword.
     */
    public Boolean connected = false;

    //  views : buttons, input fields,  etc.
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText emailField;
    public EditText phoneField;
    public EditText oldPasswordField;
    public EditText newPasswordField;
    public Button saveButton;
    public Button callUsButton;

    public TextView titleView, cancelLink;
    public Spinner locationsSpinner;

    public SessionStore userInfo;
    /**
     * Replaced by a fresh instance with a new progress dialog on every request, including token
     * refreshes.
     */
    public BookerRequests requestClient;
    public AlertHelper alerts;
    public ConnectionChecker networkChecker;

    // false while a profile update is in progress, so a newly received token
    // retries the profile update instead of the password update.
    public Boolean passwordUpdatePending = true;

    /**
     * Receives token broadcasts. It stores a new token under "access" and retries the pending
     * update, or shows a timeout alert. The debug flag defaults to true when "isDebug" has never
     * been saved.
     */
    public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean isDebug;
            SharedPreferences myPrefs = context.getSharedPreferences("bloPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            isDebug = myPrefs.getBoolean("isDebug", true);

            if (isDebug) System.out.println("We received a token");
            if (intent.getExtras().containsKey("access_token")) {
                String token = intent.getExtras().getString("access_token");

                editor.putString("access", token);
                // commit writes synchronously, so the stored token is in place before the retry
                // below reads the access token.
                editor.commit();
                // passwordUpdatePending starts as true, so a token arriving when no profile update
                // was started retries the password update.
                if (!passwordUpdatePending) {
                    updateProfile();
                } else {
                    // update password
                    updatePassword();
                }

            } else if (intent.getExtras().containsKey("timeout")) {
                if (isDebug) System.out.println("timeout received");
                alerts.title = "Network error";
                alerts.message = "Request timeout";
                alerts.showAlert(context);
            }

        }
    };

    /**
     * Handles replies for both request kinds, telling them apart by the extra key present:
     * updateCustomer, updateCustomerPassword or timeout.
     */
    public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject result;
            String status;
            if (userInfo.isDebug()) System.out.println("Customer update receiver : We received something");

            if (intent.getExtras().containsKey("updateCustomer")) {
                if (userInfo.isDebug()) System.out.println(" status from updateCustomer \n  "
                );
                String receivedResponse = intent.getExtras().getString("updateCustomer");
                System.out.println(receivedResponse);
                result = AppUtils.parseJson(receivedResponse);

                try {
                    // IsSuccess is read before the token check, so a reply without that key throws
                    // JSONException and is only logged. String.matches compares against the whole
                    // string, so only the exact text "true" counts as success.
                    status = result.getString("IsSuccess");

                    // Asks for a new token; when it arrives, tokenReceiver repeats the profile
                    // update because passwordUpdatePending is still false at this point.
                    if (receivedResponse.contains("invalid access token")) {
                        alerts.progressMessage = "Registering new access token...";
                        requestClient = new BookerRequests(alerts.createProgressDialog());
                        requestClient.getToken();
                    } else if (status.matches("true")) {
                        // profile update succeeded

                        passwordUpdatePending = true;
                        // update SessionStore
                        userInfo.setCustomerInfo(firstName, lastName, email, phone);


                        // After a profile success, the password step runs only when the old and
                        // new password fields differ. Equal texts, including both empty, go
                        // straight to the menu.
                        if (!oldPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                            updatePassword();
                        } else {
                            Intent goToMenu = new Intent(EditYourInfoActivity.this, MenuActivity.class);
                            EditYourInfoActivity.this.finish();
                            startActivity(goToMenu);
                        }

                    } else {
                        alerts.title = "Error";
                        alerts.message = "An error occurred while updating customer";
                        alerts.showAlert(context);
                    }
                } catch (JSONException e) {
                    if (userInfo.isDebug()) e.printStackTrace();
                }

            } else if (intent.getExtras().containsKey("updateCustomerPassword")) {
                if (userInfo.isDebug())
                    System.out.println(" status from make appointment \n  "
                    );
                String receivedResponse = intent.getExtras().getString("updateCustomerPassword");
                System.out.println(receivedResponse);
                result = AppUtils.parseJson(receivedResponse);

                try {
                    status = result.getString("IsSuccess");

                    if (receivedResponse.contains("invalid access token")) {
                        alerts.progressMessage = "Registering new access token...";
                        requestClient = new BookerRequests(alerts.createProgressDialog());
                        requestClient.getToken();
                    } else if (status.matches("true")) {
// update session store
                        if (userInfo.getSavedPassword() != null) {
                            // The saved password is replaced only when one was saved before, so a
                            // customer with no stored password still has none after changing it.
                            userInfo.savePassword(newPasswordField.getText().toString());
                        }

                        Intent goToMenu = new Intent(EditYourInfoActivity.this, MenuActivity.class);
                        EditYourInfoActivity.this.finish();
                        startActivity(goToMenu);
                    } else {
                        alerts.title = "Error";
                        // Shows the server's ErrorMessage text; if that key is missing, the
                        // JSONException path only logs and no alert appears.
                        alerts.message = result.getString("ErrorMessage");
                        alerts.showAlert(context);
                    }
                } catch (JSONException e) {
                    if (userInfo.isDebug()) e.printStackTrace();
                }
            } else if (intent.getExtras().containsKey("timeout")) {
                if (userInfo.isDebug()) System.out.println("timeout received");
                alerts.title = "Network error";
                alerts.message = "Request timeout";
                alerts.showAlert(context);
            }
        }
    };


    /**
     * Checks connectivity, then sends the normalized profile values with the customer id and a
     * location code; the reply is handled by the updateCustomer branch of messageReceiver.
     */
    public void updateProfile() {

        if ((connected = (networkChecker = new ConnectionChecker(getApplicationContext()))
                .isConnected())) {

            String accessToken = userInfo.getAccessToken();

            try {
                alerts.progressMessage = "Updating profile information..";
                requestClient = new BookerRequests(alerts.createProgressDialog());
                String locationCode = userInfo.preferences.getString("location", null);
                // Falls back to the fixed code when the stored location is missing, empty or
                // contains "null". For example, a stored "null" string or "" both send "4313".
                if (locationCode == null || locationCode.equals("") || locationCode.contains("null"))
                    locationCode = "4313";
                requestClient.updateCustomer(firstName,
                        lastName, email, phone, userInfo.getCustomerId(), locationCode, accessToken);
            } catch (JSONException e) {
                if (userInfo.isDebug()) e.printStackTrace();
            }

        } else {
            alerts.title = "No Internet Connection";
            alerts.message = "You don't have internet connection.";
            alerts.showAlert(EditYourInfoActivity.this);
        }

    }


    /**
     * Sends the raw old and new password texts with the email stored in SessionStore, not the
     * edited field, after the same connectivity check and location fallback as updateProfile.
     */
    public void updatePassword() {
        if ((connected = (networkChecker = new ConnectionChecker(getApplicationContext()))
                .isConnected())) {

            String accessToken = userInfo.getAccessToken();
            try {
                alerts.progressMessage = "Updating password information..";
                requestClient = new BookerRequests(alerts.createProgressDialog());
                String locationCode = userInfo.preferences.getString("location", null);
                if (locationCode == null || locationCode.equals("") || locationCode.contains("null"))
                    locationCode = "4313";
                requestClient.updateCustomerPassword(oldPasswordField.getText().toString(),
                        newPasswordField.getText().toString(), userInfo.getEmail(),
                        userInfo.getCustomerId(), locationCode, accessToken);
            } catch (JSONException e) {
                if (userInfo.isDebug()) e.printStackTrace();
            }
        } else {
            alerts.title = "No Internet Connection";
            alerts.message = "You don't have internet connection.";
            alerts.showAlert(EditYourInfoActivity.this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent myIntent;
        switch (v.getId()) {
            case R.id.button_callus:
                myIntent = new Intent(Intent.ACTION_DIAL);
                myIntent.setData(Uri.parse("tel:15555550100"));
                startActivity(myIntent);
                break;
            case R.id.register_save_button:
                // When any of the four profile fields matches empty text, nothing is sent; this
                // also guards the substring(0, 1) calls below against empty input.
                if (TextHelper.matchesText(firstNameField, "")
                        || TextHelper.matchesText(lastNameField, "")
                        || TextHelper.matchesText(emailField, "")
                        || TextHelper.matchesText(phoneField, "")) {
                    alerts.title = "Error";
                    alerts.message = "A required field is missing!";
                    alerts.showAlert(this);
                } else {
                    // make the profile information look prettier
                    firstName = firstNameField.getText().toString().substring(0, 1)
                            .toUpperCase();
                    firstName += firstNameField.getText().toString().substring(1);

                    lastName = lastNameField.getText().toString().substring(0, 1)
                            .toUpperCase();
                    lastName += lastNameField.getText().toString().substring(1);
                    // The email is lower-cased so the comparison with the stored value below
                    // ignores letter case.
                    email = emailField.getText().toString().toLowerCase();

                    // Strips whitespace, dashes and parentheses: "(123) 456-7890" becomes
                    // "1234567890", so reformatting alone does not count as a change.
                    phone = phoneField.getText().toString().replaceAll("\\s+", "");
                    phone = phone.replace("-", "");
                    phone = phone.replace("(", "");
                    phone = phone.replace(")", "");

                    if (userInfo.isDebug())
                        System.out.println(firstName + " " + lastName + "  " + email + " " + phone);

                    // if the profile fields are unchanged, we don't need to update the profile
                    if (!firstName.equals(userInfo.getFirstName()) || !lastName.equals(userInfo.getLastName()) || !email.equals(userInfo.getEmail()) || !phone.equals(userInfo.getPhone())) {
                        // Setting the flag to false makes a token refresh during this request
                        // retry the profile update; messageReceiver sets it back to true once the
                        // profile update succeeds.
                        passwordUpdatePending = false;
                        updateProfile();
                    } else {
                        // if both password are the same, we didn't change password
                        if (!oldPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                            // When neither the profile values nor the password texts changed, the
                            // click sends nothing and shows nothing.
                            updatePassword();
                        }
                    }

                }
                break;
            // textView2 is the underlined cancel link set up in onCreate.
            case R.id.textView2:
                previousPage(v);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Both receivers require the sender to hold AppUtils.RECEIVER_PERMISSION. They are
        // registered without a handler, so onReceive runs on the main thread and cannot run before
        // onCreate finishes setting userInfo and alerts below.
        registerReceiver(tokenReceiver, new IntentFilter("com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
        registerReceiver(messageReceiver, new IntentFilter("com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);

        // initializing the stuff we're going to modify
        locationsSpinner = (Spinner) findViewById(R.id.locations);
        // The registration layout is reused, so the location picker and the textView1 view are
        // hidden and the title is replaced.
        locationsSpinner.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.register_title_message);
        titleView.setText("Edit your profile information");

        findViewById(R.id.button_callus).setVisibility(View.VISIBLE);
        callUsButton = (Button) findViewById(R.id.button_callus);
        callUsButton.setOnClickListener(this);
        callUsButton.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/LANENAR.ttf"));

        saveButton = (Button) this.findViewById(R.id.register_save_button);
        saveButton.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/LANENAR.ttf"));
        saveButton.setOnClickListener(this);

        findViewById(R.id.register_cancel_button).setVisibility(View.VISIBLE);
        Button cancelButton = (Button) this.findViewById(R.id.register_cancel_button);
        cancelButton.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/LANENAR.ttf"));

        cancelLink = (TextView) this.findViewById(R.id.textView2);
        cancelLink.setGravity(Gravity.CENTER);
        cancelLink.setOnClickListener(this);
        String text = "<u>Cancel and return to Main Menu</u>";
        cancelLink.setText(Html.fromHtml(text));
        findViewById(R.id.textView1).setVisibility(View.GONE);
// set up session store
        userInfo = new SessionStore(getApplicationContext());

        firstNameField = (EditText) this.findViewById(R.id.first_name);
        firstNameField.setText(userInfo.getFirstName());

        lastNameField = (EditText) this.findViewById(R.id.last_name);
        lastNameField.setText(userInfo.getLastName());

        emailField = (EditText) this.findViewById(R.id.email_address);
        emailField.setText(userInfo.getEmail());

        phoneField = (EditText) this.findViewById(R.id.phone);
        phoneField.setText(userInfo.getPhone());


        // The registration's password field is reused for the old password and the confirmation
        // field for the new one.
        oldPasswordField = (EditText) this.findViewById(R.id.password);
        oldPasswordField.setHint("Old Password");

        // initialize the second password field and modify the hint
        newPasswordField = (EditText) this.findViewById(R.id.password2);
        newPasswordField.setHint("New Password");

        alerts = new AlertHelper(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // disable the back button
    }

    @Override
    public void onDestroy() {
        // Must mirror the registrations in onCreate; a receiver left registered would keep this
        // destroyed activity reachable.
        unregisterReceiver(tokenReceiver);
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }


    /**
     * Despite its name, goes to the main menu and finishes this screen, discarding any unsaved
     * edits.
     */
    public void previousPage(View v) {
        Intent goToPrevious = new Intent(this, MenuActivity.class);
        finish();
        startActivity(goToPrevious);
    }
}
