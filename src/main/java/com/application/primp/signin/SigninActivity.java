/*
 * Signs a user in against a remote booking service and sends them on according to the result.
 * Tapping the sign-in button checks that both fields are filled; signIn then checks connectivity
 * and starts a BookerRequests call. signInReceiver handles broadcasts that carry either a goSignin
 * reply or a timeout extra. On success it copies ids, the token, customer details and card data
 * into SessionStore, then either asks whether to save the entered data or opens the menu. The
 * receiver is registered in onCreate and unregistered in onDestroy. The shared alertHelper and
 * sessionStore fields are also created in onCreate, so onCreate must run before any click or
 * broadcast uses them.
 */
package com.application.primp.signin;

import app.storage.AppUtils;
import app.text.TextHelper;
import app.booker.request.BookerRequests;
import app.signin.ui.DismissClickListener;
import app.signin.ui.SaveEmailClickListener;
import app.signin.ui.SigninCloseClickListener;
import app.signin.ui.SigninRetryClickListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.helper.SessionStore;
import app.helper.ConnectionChecker;
import app.helper.AlertHelper;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;
import com.application.primp.registerprofile.RegisterProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity where User Sign in the App.
 * 
 */
public class SigninActivity extends Activity implements View.OnClickListener {
	/**
	 * Refreshed by each signIn call from a new ConnectionChecker.
	 */
	public Boolean isConnected = false;

	public ConnectionChecker connectionChecker;
	public BookerRequests signInTask;

	public TextView registerText;
	public TextView passwordText;
	public Button signInButton;

	public EditText emailField;
	public EditText passwordField;

	/**
	 * Set once in onCreate and passed to goSignin with every sign-in request.
	 */
	public int requestCode;

	public AlertHelper alertHelper;
	public SessionStore sessionStore;


	/**
	 * Start Sign in new user
	 */
	public void signIn() {
		if (sessionStore.isDebug())
			System.out.println("signin user");
		connectionChecker = new ConnectionChecker(getApplicationContext());
		isConnected = connectionChecker.isConnected();
		if (isConnected) {
			try {
				// The progress text is set before createProgressDialog runs, and that method
				// builds the dialog handed to BookerRequests.
				alertHelper.progressMessage = "Sign in...";
				signInTask = new BookerRequests(alertHelper.createProgressDialog());
				signInTask.goSignin(emailField.getText().toString(), passwordField.getText().toString(), requestCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Without a connection no request is made, and only the alert is shown.
			alertHelper.title = "No Internet Connection";
			alertHelper.message = "You don't have internet connection.";
			alertHelper.showAlert(this);
		}
	}


	/**
	 * Broadcasts with a goSignin extra hold the server's JSON reply as a string; broadcasts with a
	 * timeout extra open a dialog that offers a retry.
	 */
	public final BroadcastReceiver signInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {

			if (sessionStore.isDebug())
				System.out.println("Startup receiver : We received something");
			// Each broadcast must carry extras, since getExtras is dereferenced directly.
			if (intent.getExtras().containsKey("goSignin")) {
				final String response = intent.getExtras().getString("goSignin");
				// The response carries the access token and card data, so only its size is logged
				Log.d("Response SignIn ==>", "" + (response == null ? 0 : response.length()) + " chars");
				JSONObject objJSONObj = AppUtils.parseJson(response);
				// When parseJson returns null nothing further happens and no alert is shown.
				if (objJSONObj != null) {
					try {
						// Through getString a JSON null error reads back as the text "null", so
						// that text marks success. A missing error key throws and ends in the
						// catch below.
						if (objJSONObj.getString("error").equals("null")) {
							//******** get CustomerID and sessionID ********//
							JSONObject custObj = objJSONObj.getJSONObject("Customer");
							sessionStore.setLocationId(objJSONObj.getString("LocationID"));
							sessionStore.setAccessToken(objJSONObj.getString("access_token"));
							sessionStore.setSessionId(objJSONObj.getString("access_token"));
							sessionStore.setCustomerId(custObj.getString("CustomerID"));
							if (sessionStore.isDebug())
								System.out.println("CustomerID " + custObj.getString("CustomerID"));

							// The customer record is nested twice: the outer Customer object holds
							// CustomerID, and an inner Customer object holds the personal and card
							// fields.
							JSONObject customerObj = custObj.getJSONObject("Customer");

							//******** get Customer Information ********//
							sessionStore.setCustomerInfo(customerObj.getString("FirstName"), customerObj.getString("LastName"),
									customerObj.getString("Email"), customerObj.getString("HomePhone"));

							//******** get credit card Information ********//
							if (!(customerObj.getString("CreditCard").matches("null"))) {
								// Card fields sit in a nested object, and the card type's ID and
								// Name sit one level deeper.
								JSONObject credCardObj = customerObj.getJSONObject("CreditCard");
								JSONObject creditCardTypeObj = credCardObj.getJSONObject("Type");
								sessionStore.setCreditCard(creditCardTypeObj.getString("ID"),
										creditCardTypeObj.getString("Name"), credCardObj.getString("Number"),
										credCardObj.getString("ExpirationDate"), credCardObj.getString("BillingZip"));
							} else {
								// A JSON null CreditCard reads back as "null" and lands here, so
								// every card field is set to null.
								sessionStore.setCreditCard(null, null, null, null, null);
							}

							// Without a saved password the user is asked whether to save the data,
							// and openMenu is not called on that path. What happens next depends
							// on the dialog's buttons.
							if (sessionStore.getSavedPassword() == null) {
								showSaveDataDialog(SigninActivity.this,"Would you like to save the entered data?");
							} else {
								openMenu();
							}

						} else {
							if (sessionStore.isDebug())
								System.out.println("error received");
							// Any error value other than "null" produces this same alert, whatever
							// the server reported.
							alertHelper.title = "Error";
							alertHelper.message = "The client is invalid!";
							alertHelper.showAlert(context);
						}


					} catch (final JSONException e) {
						// Malformed replies and missing keys end here; the stack trace prints only
						// in debug mode, and no dialog tells the user.
						if (sessionStore.isDebug())
							e.printStackTrace();
					}
				}
			} else if (intent.getExtras().containsKey("timeout")) {
				if (sessionStore.isDebug())
					System.out.println("timeout received");

				// Touching outside does not cancel this dialog, so it closes only through its
				// buttons. The RETRY and CANCEL listeners each receive this activity and the
				// dialog.
				final Dialog dialog = new Dialog(SigninActivity.this);
				dialog.setContentView(R.layout.custom_window);
				dialog.setTitle("Network error");
				dialog.setCanceledOnTouchOutside(false);

				final TextView tvMessage = (TextView) dialog.findViewById(R.id.message1);
				tvMessage.setText("Request timeout");

				final Button btPositive = (Button) dialog.findViewById(R.id.positiveButton);
				btPositive.setText("RETRY");
				btPositive.setOnClickListener(new SigninRetryClickListener(SigninActivity.this,dialog));

				final Button btNegative = (Button) dialog.findViewById(R.id.negativeButton);
				btNegative.setText("CANCEL");
				btNegative.setOnClickListener(new DismissClickListener(SigninActivity.this,dialog));

				dialog.show();

			}
		}
	};


	@Override
	public void onClick(View view) {
		// Only the register and web-link cases reach startActivity at the end. The sign-in and
		// default cases return first, because intent stays null on those paths.
		Intent intent = null;
		switch (view.getId()) {
		case R.id.text_signin_register:
			intent = new Intent(SigninActivity.this, RegisterProfileActivity.class);
			// finish runs before startActivity below, so this screen leaves the back stack on the
			// way to registration.
			finish();
			break;
		case R.id.text_signin_password:
			// Opens a web page through ACTION_VIEW while this screen stays open.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.secure-booker.com/examplesalon/LoginOrSignUp/LoginOrSignUp.aspx"));
			break;
		case R.id.button_sign_in:
			// signIn runs only when both fields pass the TextHelper check; otherwise the user is
			// told to fill in every field.
			if (!TextHelper.matchesText(emailField, "") && !TextHelper.matchesText(passwordField, "")) {
				signIn();
			} else {
				alertHelper.title = "Error";
				alertHelper.message = "You have to fill all fields.";
				alertHelper.showAlert(this);
			}
			return;
		default:
			return;
		}
		startActivity(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it. Older versions lack that flag, so senders must hold the app's own permission.
		IntentFilter signInFilter = new IntentFilter("com.application.blo.network.MESSAGE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(signInReceiver, signInFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(signInReceiver, signInFilter, AppUtils.RECEIVER_PERMISSION, null);
		}

		sessionStore = new SessionStore(getApplicationContext());
		alertHelper = new AlertHelper(this);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");

		emailField = (EditText) findViewById(R.id.signin_email);
		passwordField = (EditText) findViewById(R.id.signin_password);

		registerText = (TextView) findViewById(R.id.text_signin_register);
		registerText.setOnClickListener(this);
		passwordText = (TextView) findViewById(R.id.text_signin_password);
		passwordText.setOnClickListener(this);
		signInButton = (Button) findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(this);
		signInButton.setTypeface(font);

		requestCode = 4313;

		//******Get Saved Values from Shared Preferences*******//
		if (sessionStore.getSavedPassword() != null) {
			// The fields are prefilled only when a password is saved, and the email is read
			// straight from the store's preferences under the key "email".
			emailField.setText(sessionStore.preferences.getString("email", null));
			passwordField.setText(sessionStore.getSavedPassword());
		}
		
	}


	@Override
	public void onDestroy() {
		// This undoes the registration made in onCreate; without it the receiver would outlive
		// this activity and leak it.
		unregisterReceiver(signInReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.startup, menu);
		return true;
	}

	/**
	 * This empty override does not call super, so the back button is ignored on the sign-in
	 * screen.
	 */
	public void onBackPressed() {

	}


	/**
	 * Initialize Intent to go Menu Activity. 
	 */
	 
	public void openMenu() {
		// Putting null for a key removes it, and commit writes synchronously, so security_code is
		// cleared before MenuActivity starts.
		final SharedPreferences preferences = getSharedPreferences("MyAppSettings", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("security_code", null);
		editor.commit();
		Intent intent = new Intent(SigninActivity.this, MenuActivity.class);
		SigninActivity.this.finish();
		startActivity(intent);
	}
	
	
	/***
	 * Shows a dialog at Sign in asking whether to save the Sign in Information
	 * @param context the current context
	 * @param message the text message to display in the dialog
	 */
	public void showSaveDataDialog(final Context context,final String message) {
		// The dialog cannot be cancelled by touching outside it, so the user must choose one of
		// the two buttons. Yes goes to SaveEmailClickListener and No to SigninCloseClickListener,
		// and each gets this activity and the dialog.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_window);
		dialog.setCanceledOnTouchOutside(false);

		// set the custom dialog components - text and buttons
		final TextView tvMessage = (TextView) dialog.findViewById(R.id.message1);
		tvMessage.setText(message);

		final Button btPositive = (Button) dialog.findViewById(R.id.positiveButton);
		btPositive.setText("Yes");
		btPositive.setOnClickListener(new SaveEmailClickListener(this,dialog));

		final Button btNegative = (Button) dialog.findViewById(R.id.negativeButton);
		btNegative.setText("No");
		btNegative.setOnClickListener(new SigninCloseClickListener(this,dialog));

		dialog.show();
	}


	
}
