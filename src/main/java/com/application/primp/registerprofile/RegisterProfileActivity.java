/*
 * Runs a sign-up screen. On creation it asks the booking service for locations to fill a spinner.
 * On save it checks and normalizes the form and sends it as a registration request. Requests go
 * out through BookerRequests, and their results come back as broadcasts to two receivers
 * registered in onCreate: one for tokens and one for responses. The flags locationsPending and
 * sessionBusy carry state between these callbacks, so a token arriving while sessionBusy is false
 * replays whichever step is pending. A successful registration rewrites the stored session and
 * opens the menu screen, and the back key does nothing here.
 */
package com.application.primp.registerprofile;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.location.Location2;
import app.booker.request.BookerRequests;
import app.booker.response.LocationResponseParser;
import app.ui.DismissClickListener;
import app.ui.LocationAdapter;
import app.text.TextHelper;
import app.storage.AppUtils;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;
import com.application.primp.signin.SigninActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProfileActivity extends Activity implements OnClickListener {

	public EditText firstNameField;
	public EditText lastNameField;
	public EditText emailField;
	public EditText phoneField;
	public EditText passwordField;
	public EditText confirmPasswordField;
	public TextView signInLink;
	public Button saveButton;

	public Button callUsButton;

	public ConnectionChecker connectionChecker;
	public AlertHelper dialogHelper;
	public BookerRequests apiService;

	public SessionStore session;

	public String accessToken;

	/**
	 * Location sent with the registration. It is set to a default in onCreate and overwritten
	 * whenever the spinner reports a selected location whose id parses as an integer.
	 */
	public Integer locationId;

	/**
	 * Normalized copies of the form values, filled by the save handler just before registerUser
	 * and reused by the message receiver to store customer info after success.
	 */
	public String formattedFirstName;
	public String formattedLastName;
	public String formattedEmail;
	public String formattedPhone;
	public Spinner locationsSpinner;
	/**
	 * Replaced rather than refilled when a location response succeeds: the receiver clears this
	 * list and then points the field at the parser's list.
	 */
	public ArrayList<Location2> locations = new ArrayList<Location2>();

	public Boolean connected = false;

	/**
	 * Starts false because connected is still false when this field is initialized; the two fields
	 * are independent afterwards. While it is false, a token broadcast triggers a retry of the
	 * pending step. A successful location load sets it true, and registration failures set it back
	 * to false.
	 */
	public Boolean sessionBusy = connected;

	/**
	 * True from the start of loadLocations until a location response parses as "ok"; it decides
	 * whether a retry reloads locations or resends the registration.
	 */
	public boolean locationsPending = false;
	
	//-------------------------- Helper methods	
	
	public void loadLocations() {
		
		// Marked pending first, so a timeout or token broadcast arriving before the locations
		// retries this method instead of registerUser.
		locationsPending = true;
		
		connectionChecker = new ConnectionChecker(getApplicationContext());

		connected = connectionChecker.isConnected();
		
		// Without a stored token, a token request is sent first, whether or not the device is
		// online; tokenReceiver handles its answer.
		if (session.getAccessToken() == null) {
			
			try {
				
				apiService = new BookerRequests(dialogHelper.createProgressDialog());
				apiService.getToken();
				session.setAccessToken(accessToken);
				
			} catch (JSONException e) {
				
				Log.d("Catch token error ==>", ":: Error Catch :: ");
			}
		}
		
		if (connected) {
			
			accessToken = session.getAccessToken();
			
			// Logs only whether a token exists, never its value.
			System.out.println(TextHelper.startBuilder(":: accessToken getLocationsPartial :: 111 :: ")
					.append(session.getAccessToken() != null ? "[hidden]" : "null"));
			try {
				
				dialogHelper.progressMessage = "Retrieving locations...";
				apiService = new BookerRequests(dialogHelper.createProgressDialog());
				// The result comes back as a getLocationsPartial broadcast to messageReceiver.
				apiService.getLocationsPartial(accessToken, 1000);

			} catch (JSONException e) {

				dialogHelper.title = "Error";
				dialogHelper.message = "The server did not respond.";
				dialogHelper.showAlert(this);
			}
		} else {

			dialogHelper.title = "No Internet Connection";
			dialogHelper.message = "You don't have internet connection.";
			dialogHelper.showAlert(this);
		}
	}

	public void registerUser() {

		connectionChecker = new ConnectionChecker(getApplicationContext());

		// The assignment inside the condition refreshes the shared connected field on every call;
		// it does not merely compare it.
		if (connected = connectionChecker.isConnected()) {

			accessToken = session.getAccessToken();
			
			try {
				
				dialogHelper.progressMessage = "Registering user...";
				apiService = new BookerRequests(dialogHelper.createProgressDialog());
				// The registration goes out via goLogin with the password read straight from its
				// field and the normalized values from the save handler, in the order password,
				// first name, phone, email, last name, location, token. The response arrives at
				// messageReceiver under the goLogin key.
				apiService.goLogin(passwordField.getText().toString(),
						formattedFirstName, formattedPhone, formattedEmail,
						formattedLastName, locationId, accessToken);
				
			} catch (JSONException e) {

				dialogHelper.title = "Error";
				dialogHelper.message = "The server did not respond.";
				dialogHelper.showAlert(this);

				if (session.isDebug())
					e.printStackTrace();
			}
		} else {

			dialogHelper.title = "No Internet Connection";
			dialogHelper.message = "You don't have internet connection.";
			dialogHelper.showAlert(this);
		}
	}
	

	// -------------------------- Events and their handlers
	
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		// Dispatches on the first matching extra key: goLogin for the registration response,
		// timeout for a failed request, getLocationsPartial for the location list.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (session.isDebug())
				System.out.println("Login receiver : We received something");
			
			if (intent.getExtras().containsKey("goLogin")) {

				JSONObject response = null;

				String errorMessage = new String();
				boolean status = false;
				Boolean check = false;
				String argumentErrors = new String();
				String customerID = null;
				
				String goLogin = intent.getExtras().getString("goLogin");
				
				System.out.println(goLogin);

				if(goLogin != null && !goLogin.equals("") )
				{
					response = AppUtils.parseJson(goLogin);
				}

				// Each field is read in its own try, so a missing key leaves only that value at
				// its default: empty error texts, a null customer id and status false. Only the
				// first entry of ArgumentErrors is used, joined as "name message".
				if (response != null) {
					try {
						errorMessage = response.getString("ErrorMessage");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						customerID = response.getString("CustomerID");
						Log.d("Cusomer Id :: =>", customerID);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						if (response.getJSONArray("ArgumentErrors") != null)
							argumentErrors = response.getJSONArray("ArgumentErrors")
									.getJSONObject(0).getString("ArgumentName")
									+ " "
									+ response.getJSONArray("ArgumentErrors")
											.getJSONObject(0)
											.getString("ErrorMessage");
						else
							argumentErrors = "";
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						status = response.getBoolean("IsSuccess");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// Example: with IsSuccess true in the response, IsSuccess here becomes "ok". With
				// false or a missing flag, it holds the argument error text, which is empty when
				// there was none.
				if (status)
					check = true;

				String IsSuccess = "ok";

				if (!check)
					IsSuccess = argumentErrors;

				if (session.isDebug())
					TextHelper.printLine(" status  from login ", IsSuccess, System.out);

				// On success every session field is cleared first, then only the new customer id,
				// location and customer info are stored, so nothing from an earlier account
				// survives.
				if (IsSuccess == "ok") {
					
					session.setAccessToken(null);						
					session.setSessionId(null);
					session.setCustomerId(null);
					session.setLocationId(null);
					session.setCustomerInfo(null, null, null, null);
					session.setCreditCard(null, null, null, null, null);
					
					session.setCustomerId(customerID);
					session.setLocationId(Integer.toString(locationId));
					
					session.setCustomerInfo(formattedFirstName,
							formattedLastName, formattedEmail, formattedPhone);
					session.setCreditCard(null, null, null, null, null);

					// Removes any saved security code from MyAppSettings; commit writes
					// synchronously.
					SharedPreferences prefs = getSharedPreferences(
							"MyAppSettings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					editor.putString("security_code", null);
					editor.commit();

					Intent menuIntent = new Intent(
							RegisterProfileActivity.this,
							MenuActivity.class);
					// Finishing before starting the menu removes this screen, so going back from
					// the menu does not return here.
					finish();
					startActivity(menuIntent);

				} else if (!goLogin.contains("invalid access token")) {
					sessionBusy = false;
					dialogHelper.title = "Error";
					if (!argumentErrors.matches(""))
						dialogHelper.message = argumentErrors;
					else
						dialogHelper.message = errorMessage;
					
					dialogHelper.showAlert(context);

				} else {
					// An invalid token triggers a fresh token request. With sessionBusy cleared,
					// tokenReceiver then replays registerUser, or loadLocations if the locations
					// never loaded.
					try {
						sessionBusy = false;
						
						dialogHelper.progressMessage = "Retrieving new access token...";
						apiService = new BookerRequests(dialogHelper.createProgressDialog());
						apiService.getToken();
					} catch (JSONException e) {
						Log.d("JSON EXCEPTION ::", ":: error Catch");
					}
				}
			} else if (intent.getExtras().containsKey("timeout")) {

				if (session.isDebug())
					System.out.println("timeout received");
				
				showTimeoutDialog();

			} else if (intent.getExtras().containsKey("getLocationsPartial")) {

				LocationResponseParser parser = new LocationResponseParser();

				String response = intent.getExtras().getString("getLocationsPartial");
				
				String result = parser.parseLocations(response);

				// A parse result of "ok" means success; any other value is the error text shown to
				// the user.
				if (result == "ok") {

					locationsPending = false;
					// The form is the user's now: only a refused registration asks for a token.
					sessionBusy = true;
					
					locations.clear();
					locations = parser.locations;
					

					// An empty list leaves the spinner without an adapter, so locationId keeps its
					// default.
					if (locations.size() > 0) {
						LocationAdapter dataAdapter = new LocationAdapter(
								RegisterProfileActivity.this, locations);
						locationsSpinner.setAdapter(dataAdapter);

					} else {
						showNoLocationDialog(RegisterProfileActivity.this);
					}

				} else {
					
					// A location request refused for its token gets a new token. tokenReceiver
					// then reloads the locations if sessionBusy is false and locationsPending is
					// still true.
					if (!parser.errorMessage.contains("invalid access token")) {
						dialogHelper.title = "Error";
						dialogHelper.message = result;
						dialogHelper.showAlert(context);
					} else {
						try {
							dialogHelper.progressMessage = "Retrieving new access token...";
							apiService = new BookerRequests(dialogHelper.createProgressDialog());
							apiService.getToken();
						} catch (JSONException e) {
							Log.d("JSON EXCEPTION ::", ":: error Catch");
						}

					}
				}
			}
		}
	};

	/**
	 * Handles token broadcasts: the new token is saved under "access" in bloPreferences, and
	 * unless sessionBusy is set the pending step is replayed. Debug output defaults to on when
	 * isDebug is absent from those preferences.
	 */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			SharedPreferences sharedPrefs = context
					.getSharedPreferences("bloPreferences",
							MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (sharedPrefs.getBoolean("isDebug", true)) {
				System.out.println("We received a token");

			}
			
			// Logs only whether the token key is present.
			System.out.println(TextHelper.startBuilder("Token Details Session ==>").append(intent.getExtras().containsKey("access_token")));
			
			if (intent.getExtras().containsKey("access_token")) {
				
				Bundle data = intent.getExtras();
				String token = data.getString("access_token");				
				
				if (sharedPrefs.getBoolean("isDebug", true)) {
					TextHelper.printLine("Our TOKEN : ", token != null ? "[hidden]" : "null", System.out);
				}

				// add token to shared prefs
				editor.putString("access", token);
				editor.commit();
	
				// Example: after the first location load is refused for its token,
				// locationsPending is true and sessionBusy is false, so loadLocations runs. After
				// a refused registration, locationsPending is false, so registerUser resends the
				// form.
				if (!sessionBusy) {
					if (!locationsPending)
						registerUser();
					else
						loadLocations();
				}
				
			} else {

				Bundle data = intent.getExtras();

				if (data.containsKey("timeout")) {
					
					if (sharedPrefs.getBoolean("isDebug", true)) {
						System.out.println("timeout received");
					}
					
					showTimeoutDialog();
				}
			}
		}
	};


	public void onClick(View view) {

		Intent intent = null;

		switch (view.getId()) {

		// Only this case sets intent. It is started after the switch, once finish has already been
		// requested.
		case R.id.textView2:
			intent = new Intent(RegisterProfileActivity.this,
					SigninActivity.class);
			finish();
			break;

		case R.id.register_save_button:

			// Checks run in order and stop at the first failure. The password check fires only
			// when both password fields match the empty string; if just one does, the form goes on
			// to the mismatch check below.
			if (TextHelper.matchesText(firstNameField, "")) {
				
				dialogHelper.title = "Error";
				dialogHelper.message = "No name";
				dialogHelper.showAlert(this);

			} else if (TextHelper.matchesText(passwordField, "") &&
					   TextHelper.matchesText(confirmPasswordField, "")) {
				
				dialogHelper.title = "Error";
				dialogHelper.message = "No password";
				dialogHelper.showAlert(this);

			} else if (TextHelper.matchesText(lastNameField, "") || 
						TextHelper.matchesText(emailField, "") || 
						TextHelper.matchesText(phoneField, "")) {
				
				dialogHelper.title = "Error";
				dialogHelper.message = "You have to fill all fields.";
				dialogHelper.showAlert(this);
				
			} else {
				if (passwordField.getText()
						.toString()
						.equals(confirmPasswordField.getText().toString())) {
					
					// Capitalizes only the first character and leaves the rest as typed, so
					// "mcDonald" becomes "McDonald". substring(0, 1) needs at least one character,
					// otherwise it throws.
					formattedFirstName = firstNameField.getText().toString().substring(0, 1).toUpperCase() + firstNameField.getText().toString().substring(1);
					formattedLastName = lastNameField.getText().toString().substring(0, 1).toUpperCase() + lastNameField.getText().toString().substring(1);
					formattedEmail = emailField.getText().toString().toLowerCase();
					
					// Strips whitespace, dashes and parentheses, so "(555) 010-0199" becomes
					// "5550100199". Other characters such as "+" or "." are kept.
					formattedPhone = phoneField.getText().toString().replaceAll("\\s+", "");
					formattedPhone = formattedPhone.replace("-", "");
					formattedPhone = formattedPhone.replace("(", "");
					formattedPhone = formattedPhone.replace(")", "");
					
					if(session.isDebug())
						System.out.println(TextHelper.startBuilder("Formatted data : ").append(formattedFirstName)
														   .append(formattedLastName)
														   .append(formattedEmail)
														   .append(formattedPhone));
					registerUser();
				} else {
					dialogHelper.title = "Error";
					dialogHelper.message = "The password does not match!";
					dialogHelper.showAlert(this);

				}
			}

			break;

		case R.id.button_callus:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:15555550100"));
			startActivity(callIntent);

			break;
		}

		if (intent != null)
			startActivity(intent);
	}

	/**
	 * Touches outside do not close this dialog; only the OK button's listener does.
	 */
	public void showNoLocationDialog(Context context) {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("No location");
		dialog.setCanceledOnTouchOutside(false);

		// set the custom dialog components - text and button
		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("No location was found");

		Button dialogButton = (Button) dialog.findViewById(R.id.positiveButton);
		dialogButton.setText("OK");
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new DismissClickListener(this, dialog));

		dialog.show();
	}

	/**
	 * Retry dismisses and reruns whichever request is pending: loadLocations while the locations
	 * are unloaded, otherwise registerUser. Cancel only dismisses and leaves the flags unchanged.
	 */
	public void showTimeoutDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle("Network error");
		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("Request timeout");

		Button positiveButton = (Button) dialog
				.findViewById(R.id.positiveButton);
		positiveButton.setText("RETRY");
		positiveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				dialog.dismiss();
				if (locationsPending)
					loadLocations();
				else
					registerUser();
			}
		});

		Button negativeButton = (Button) dialog
				.findViewById(R.id.negativeButton);
		negativeButton.setText("CANCEL");
		negativeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	// ---------------------------Activity overridden methods

	@Override
	public void onBackPressed() {
	}

	/**
	 * Receivers are registered with the app's permission before any request is sent. The session
	 * and dialogHelper are created before loadLocations, which runs at the end and uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		registerReceiver(tokenReceiver, new IntentFilter(
				"com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
		registerReceiver(messageReceiver, new IntentFilter(
				"com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);

		locationsSpinner = (Spinner) findViewById(R.id.locations);
		locationsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				   Location2 location = (Location2) parent.getSelectedItem();
				   						
				   if(location != null) {
					
					   try
					   {
						   // A location whose id does not parse as an integer is skipped, and
						   // locationId keeps its previous value.
						   locationId = Integer.valueOf(location.id);
					   }
					   catch (Exception e) 
					   {
					    	e.printStackTrace();
		           	   }
			       }
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		saveButton = (Button) findViewById(R.id.register_save_button);
		saveButton.setOnClickListener(this);

		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/LANENAR.ttf");
		saveButton.setTypeface(type);

		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.last_name);
		emailField = (EditText) findViewById(R.id.email_address);
		phoneField = (EditText) findViewById(R.id.phone);
		passwordField = (EditText) findViewById(R.id.password);
		confirmPasswordField = (EditText) findViewById(R.id.password2);

		signInLink = (TextView) findViewById(R.id.textView2);
		signInLink.setOnClickListener(this);

		session = new SessionStore(getApplicationContext());
		dialogHelper = new AlertHelper(this);

		accessToken = null;

		// Used when no location gets selected, for example when the location list comes back
		// empty.
		locationId = 2584; // default

		callUsButton = (Button) findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);
		callUsButton.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/LANENAR.ttf"));

		loadLocations();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public void onDestroy() {

		// Unregisters the same two receivers that onCreate registered, so broadcasts stop reaching
		// a destroyed activity.
		unregisterReceiver(tokenReceiver);
		unregisterReceiver(messageReceiver);

		super.onDestroy();
	}
}
