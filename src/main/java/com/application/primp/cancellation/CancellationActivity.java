/*
 * Shows a location's cancellation policy before a booking is confirmed, and books the appointment
 * with card details passed in or kept from an earlier booking. onCreate reads the booking values
 * from the launching intent and labels the two buttons by whether a stored card exists. It builds
 * one time slot per service, then either fetches the policy or reloads it from a file cache saved
 * within the last 24 hours. Two receivers, registered in onCreate and unregistered in onDestroy,
 * carry the network flow. tokenReceiver stores a fresh access token and retries the policy fetch
 * or the booking, depending on bookingRequested and appointmentBooked; messageReceiver handles
 * policy replies, booking replies and timeouts. A successful booking offers to add a calendar
 * event, and every move to another screen passes the same booking extras and finishes this
 * activity.
 */
package com.application.primp.cancellation;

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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.core.cancellation.AddToCalendarListener;
import app.calendar.CalendarEvent;
import app.ui.DismissClickListener;
import app.booking.core.cancellation.MessageDialogListener;
import app.booking.core.cancellation.SkipCalendarListener;
import app.booker.request.BookerRequests;
import app.booker.response.SimpleResponseParser;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.text.TextHelper;
import app.storage.AppUtils;

import com.application.primp.R;
import com.application.primp.appointmentsummary.AppointmentSummaryActivity;
import com.application.primp.card.CardActivity;
import com.application.primp.confirmation.ConfirmationActivity;
import com.application.primp.menu.MenuActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches on view id for the checkbox row, the
 * checkbox, the two booking buttons and the call button.
 */
public class CancellationActivity extends Activity implements View.OnClickListener {

	/**
	 * Tapping this row has the same effect as tapping the checkbox itself.
	 */
	public LinearLayout	checkboxLayout;
	/**
	 * Gets no click listener in onCreate; onClick attaches one only after the checkbox or its row
	 * is tapped, so the policy must be acknowledged before booking. Its label decides between
	 * opening the card screen and booking at once.
	 */
	public Button			primaryButton;
	/**
	 * Its label decides between opening the card screen to update the card and returning to the
	 * main page.
	 */
	public Button			secondaryButton;
	public SessionStore	settings;
	public String			locationId;
	public String			serviceChosen;
	public String			locationName;
	public String			locationDisplay;
	public String			serviceName;
	public String			serviceType;
	public String			serviceDuration;
	public String			day;
	public String			time;
	/**
	 * Not read here; it is only passed on unchanged to the next screen.
	 */
	public String			timeArray;
	public TextView		policyText;
	public Button			callUsButton;
	/**
	 * The "MyAppSettings" preferences, read here only for a stored security_code.
	 */
	public SharedPreferences	appSettings;
	public String			cardNumber;
	public String			expiration;
	public String			billingZip;
	public String			dayFormatted;
	public String			timeFormatted;
	public String			note;
	/**
	 * Replaced in onCreate by the SECURITY_CODE extra, which may be null, and then by any stored
	 * security_code. bookAppointment treats null or empty as "card details still needed".
	 */
	public String			securityCode = "";
	/**
	 * SERVICE_CHOOSED split on "!", one id per booked service.
	 */
	public String[] serviceIds;
	/**
	 * 1 to 4, derived at the end of onCreate from cardName; it matches the position in cardTypes
	 * plus one.
	 */
	public int cardType;
	public String cardName = "";
	/**
	 * Indexed by stored card type minus one, so a stored type "2" gives "Visa".
	 */
	public String[] cardTypes ={"American Express", "Visa", "Master Card", "Discover"};
	public BookerRequests request;
	/**
	 * Refreshed from ConnectionChecker before each request, not kept current.
	 */
	public Boolean online = Boolean.FALSE;
	/**
	 * Set only when a booking reply echoes both the location id and the customer id. It stops a
	 * later token broadcast or a retry from booking a second time.
	 */
	public Boolean appointmentBooked = Boolean.FALSE;
	/* set once the user asks to book; until then a token or a retry fetches the policy again */
	public Boolean bookingRequested = Boolean.FALSE;
	/**
	 * Refilled by loadCachedEvents from the KEYevents file.
	 */
	public ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>(); 
	public ConnectionChecker connectivity;
	public AlertHelper dialogHelper;
	/**
	 * One entry per service; the first is the TIME extra as given and the rest are computed in
	 * onCreate.
	 */
	public String[] timeSlots;

	/**
	 * Registered for the TOKEN action; reacts to either an access_token extra or a timeout extra.
	 */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String token;
			// Reads "bloPreferences" directly rather than going through settings.
			SharedPreferences pref = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// Prints unless an isDebug flag is stored as false.
			if (pref.getBoolean("isDebug", true))
				System.out.println("We received a token");

			// getExtras is assumed non-null here; an intent without extras would throw.
			boolean hasToken = intent.getExtras().containsKey("access_token");

			Bundle b = intent.getExtras();

			if (hasToken) {
				token = b.getString("access_token");
				if (pref.getBoolean("isDebug", true))
					TextHelper.printLine("Our TOKEN : ", "<hidden>", System.out);
				// commit writes synchronously, so the new token is stored before the retry below
				// runs.
				editor.putString("access", token);
				editor.commit();
				// Before a booking is requested, a new token means the policy fetch failed and is
				// rerun. After a request, the booking is rerun unless it already succeeded. Once
				// booked, nothing is retried.
				if (!bookingRequested) {
					fetchPolicy();
				} else if (!appointmentBooked) {
					bookAppointment();
				}

			} else if (b.containsKey("timeout")) {
				if (pref.getBoolean("isDebug", true))
					System.out.println("timeout received");
				showTimeoutDialog();
			}

		}

	};

	/**
	 * Registered for the MESSAGE action. It checks getPolicy first, then makeAppointment, then
	 * timeout, and handles only the first key present.
	 */
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// display message
			if (settings.isDebug())
				System.out.println("Cancellation receiver : We received something");

			boolean gotPolicy = intent.getExtras().containsKey("getPolicy");
			boolean appointmentResult = intent.getExtras().containsKey("makeAppointment");
			
			if (gotPolicy) {

				if (settings.isDebug())
					System.out.println(" status from policy \n  ");

				String response = intent.getExtras().getString("getPolicy");
				JSONObject jsonObjResult = AppUtils.parseJson(response);

				try {
					Log.d("Privacy Policy ==>", jsonObjResult.toString());
					// getString throws if IsSuccess is absent; the outer catch then skips the
					// token check below and prints only in debug.
					String status = jsonObjResult.getString("IsSuccess");

					// An expired token triggers a new token request. tokenReceiver then calls
					// fetchPolicy again, because bookingRequested is still false at this stage.
					if (response.contains("invalid access token")) {

						dialogHelper.progressMessage = "Registering new access token...";
						request = new BookerRequests(dialogHelper.createProgressDialog());
						request.getToken();

					} else if (status.matches("true")) {

						try {
							JSONObject policy = jsonObjResult.getJSONObject("CancellationPolicy");
							// A missing policy arrives as the literal text "null", which is
							// compared as a whole string.
							if (!policy.getString("CancellationPolicyText").matches("null")) {

								policyText.setText(policy.getString("CancellationPolicyText"));

								// storePolicy
								try {
									if (settings.isDebug())
										System.out.println(" save cache");
									// Writes the displayed text to the KEYcancellation file, which
									// loadCachedPolicy reads back on a later start within the
									// 24-hour window.
									AppUtils.saveObject(CancellationActivity.this, "KEYcancellation",
											policyText.getText().toString());
								} catch (IOException e) {

									if (settings.isDebug()) {
										e.printStackTrace();
									}
								}
								// This timestamp is what onCreate parses to decide between
								// refetching and reading the cache.
								settings.saveCancellationTime(currentDateTime());

							} else {
								policyText.setText("No cancellation policy found for location " + locationName);
							}
						} catch (JSONException e) {

							if (settings.isDebug()) {
								e.printStackTrace();
							}
						}

					} else {

						// AlertHelper takes its title and message from fields, so they must be set
						// before showAlert.
						dialogHelper.title = "Error";
						dialogHelper.message = "An error occurred while retrieving cancellation policy";
						dialogHelper.showAlert(context);
					}

				} catch (JSONException e) {

					if (settings.isDebug()) {
						e.printStackTrace();
					}
				}

			} else if (appointmentResult) {

				if (settings.isDebug())
					System.out.println(" status from make appointment \n  ");

				String response = intent.getExtras().getString("makeAppointment");
				SimpleResponseParser parser = new SimpleResponseParser();
				// parseResponse returns "ok" for success; on failure the parser's errorMessage and
				// argumentError fields hold the details used below.
				String result = parser.parseResponse(response);

				if (result != "ok") {

					// A token expired during booking: after the new token arrives, tokenReceiver
					// sees bookingRequested true and appointmentBooked false and calls
					// bookAppointment again.
					if (parser.errorMessage.contains("invalid access token")) {
						try {

							dialogHelper.progressMessage = "Registering new access token...";
							request = new BookerRequests(dialogHelper.createProgressDialog());
							request.getToken();
							
						} catch (JSONException e) {
							Log.d("JSON EXCEPTION ::", ":: error Catch");
						}

					} else {
						// On any other failure, stores the chosen card type and name, the stored
						// expiry and the billing zip, with an empty card number.
						settings.setCreditCard(Integer.toString(cardType), cardName, "", settings.preferences.getString("ccexpiry", null), billingZip);						
						// A non-empty argumentError is shown in preference to the general
						// errorMessage.
						if (!parser.argumentError.matches("")) {
							showErrorDialog("Error", parser.argumentError, context);
						} else {
							showErrorDialog("Error", parser.errorMessage, context);	
						}
										
					}

				} else {

					// Success is accepted only if the raw reply text contains both the location id
					// and the customer id; otherwise the reply is reported as incorrect.
					if (response.contains(locationId)&& response.contains(settings.getCustomerId())) {
						
						// Set first, so a token broadcast arriving afterwards cannot book again.
						appointmentBooked = true;
						
						settings.setLocationId(locationId);						
						JSONObject jsonObjResult = AppUtils.parseJson(response);
						
						try {
							
							// Stores the card the server reports, read from
							// AppointmentPayment.CreditCard and its nested Type object.
							JSONObject payment = jsonObjResult.getJSONObject("AppointmentPayment");
							JSONObject creditCard = payment.getJSONObject("CreditCard");
							JSONObject cardType = creditCard.getJSONObject("Type");
							settings.setCreditCard(cardType.getString("ID"), cardType.getString("Name"), creditCard.getString("Number"), creditCard.getString("ExpirationDate"), creditCard.getString("BillingZip"));
							
						} catch (JSONException e) {
							// card defaults stay as they were
						}

						// The calendar dialog's Yes and No listeners take over from here.
						showConfirmDialog(context, "Create event", "Would you like to add this appointment to your calendar?");
					}

					else {
						dialogHelper.title = "Error";
						dialogHelper.message = "The dates from the server are incorrect.";
						dialogHelper.showAlert(context);
					}
				}

			} else if (intent.getExtras().containsKey("timeout")) {

				if (settings.isDebug())
					System.out.println("timeout received");
				showTimeoutDialog();
			}

		}

	};
	
	/**
	 * Builds "M/d/yyyy H:m" without zero padding; MONTH is zero-based, hence the +1. For example,
	 * 7 March at 09:05 gives "3/7/" plus the year plus " 9:5". onCreate parses it back with a
	 * lenient "MM/dd/yyyy HH:mm" format that accepts single digits.
	 */
	public String currentDateTime(){
		Calendar cal = Calendar.getInstance();        
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        StringBuilder currentDateTime= new StringBuilder();
        currentDateTime.append(month);
        currentDateTime.append("/");
        currentDateTime.append(day);
        currentDateTime.append("/");
        currentDateTime.append(year);
        currentDateTime.append(" ");
        currentDateTime.append(hour);
        currentDateTime.append(":");
        currentDateTime.append(minutes);
        
        return currentDateTime.toString();
    }
	
	/**
	 * Reads back the String that messageReceiver wrote under KEYcancellation. Saving the time
	 * again on each load restarts the 24-hour window. On a missing or unreadable file, the
	 * exception is printed in debug and policyText keeps its layout text.
	 */
	public void loadCachedPolicy() {
		try {
			if (settings.isDebug())
				System.out.println(" retreive cache");
			FileInputStream fis = openFileInput("KEYcancellation");
			ObjectInputStream is = new ObjectInputStream(fis);
			String textReceived = (String) is.readObject();
			policyText.setText(textReceived);
			settings.saveCancellationTime(currentDateTime());


		} catch (IOException e) {

			if (settings.isDebug()) {
				e.printStackTrace();
			}
		} catch (ClassNotFoundException e) {

			if (settings.isDebug()) {
				e.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Clears calendarEvents and copies each saved event into a new CalendarEvent. The read happens
	 * before the clear, so a failed read leaves the list as it was.
	 */
	@SuppressWarnings("unchecked")
	public void loadCachedEvents() {
		try {
			if (settings.isDebug())
				System.out.println(" retreive cache events");
			FileInputStream fis = openFileInput("KEYevents");
			ObjectInputStream is = new ObjectInputStream(fis);
			List<CalendarEvent> savedEvents = (List<CalendarEvent>) is.readObject();

			calendarEvents.clear();
			if (savedEvents.size() > 0) {
				for (CalendarEvent event : savedEvents) {
					calendarEvents.add(new CalendarEvent(event.date, event.time, event.appointmentDate, event.eventId));
				}
			}

		} catch (IOException e) {
			if (settings.isDebug())
				e.printStackTrace();
		} catch (ClassNotFoundException e) {
			if (settings.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Creates a new progress dialog and request object for each call. messageReceiver's getPolicy
	 * branch handles the reply.
	 */
	public void fetchPolicy() {
		connectivity = new ConnectionChecker(getApplicationContext());
		online = connectivity.isConnected();
		if (online) {
			String accessToken = settings.getAccessToken();
			dialogHelper.progressMessage = "Please wait until the cancellation policy is retrieved..";
			request = new BookerRequests(dialogHelper.createProgressDialog());
			request.getPolicy(locationId, accessToken);
		} else {
			dialogHelper.title = "No Internet Connection";
			dialogHelper.message = "You don't have internet connection.";
			dialogHelper.showAlert(this);
		}
	}

	/**
	 * With a non-empty security code, converts the expiry and sends the booking. With a null or
	 * empty code, it opens the card screen with the booking extras and finishes.
	 */
	public void bookAppointment() {
			
		if(securityCode != null){
			if(!securityCode.isEmpty()){
				connectivity = new ConnectionChecker(getApplicationContext());
				online = connectivity.isConnected();

				if (online) {

					String date;
					// Turns "MM/YY" or "MM/YYYY" into midnight on the first of that month in the
					// local zone, sent as "/Date(millis)/". Text without "/" is sent unchanged, so
					// a value already in that form passes through.
					if (expiration.contains("/")) {

						Calendar myCalendar = Calendar.getInstance();
						String[] parts = expiration.split("/");
						myCalendar.set(Calendar.MINUTE, 0);
						myCalendar.set(Calendar.HOUR_OF_DAY, 0);
						myCalendar.set(Calendar.DAY_OF_MONTH, 1);
						myCalendar.set(Calendar.MONTH, Integer.parseInt(parts[0]) - 1);

						String year;
						// A 2- or 3-character year is prefixed with the current year's first two
						// digits and uses only its first two characters. For example, "08/27" in a
						// year starting with 20 becomes August 2027.
						if (parts[1].length() == 2 || parts[1].length() == 3) {			
							String sub = Integer.toString(myCalendar.get(Calendar.YEAR)).substring(0, 2);
							year = sub + parts[1].substring(0, 2);
						} else {
							year = parts[1];
						}
						myCalendar.set(Calendar.YEAR, Integer.parseInt(year));
						System.out.println(TextHelper.startBuilder("EXPIRE").append(myCalendar.getTime())
								.toString());
						date = "/Date(" + myCalendar.getTimeInMillis() + ")/";

					} else {
						date = expiration;
					}
					
					String sessionId = settings.getSessionId();

					try {
														
						dialogHelper.progressMessage = "Registering  appointment...";
						request = new BookerRequests(dialogHelper.createProgressDialog());
						// Sends the booking with the customer's session details, one time slot and
						// one id per service. messageReceiver's makeAppointment branch handles the
						// reply.
						request.makeAppointment(billingZip, date, cardNumber, cardType, 
								cardName, securityCode, settings.getFirstName(), settings.getCustomerId(), 
								settings.getLastName(), settings.getEmail(), settings.getPhone(), timeSlots, 
								serviceIds, sessionId, locationId, note);

					} catch (JSONException e) {

						if (settings.isDebug()) {
							e.printStackTrace();
						}

					}
				} else {
					dialogHelper.title = "No Internet Connection";
					dialogHelper.message = "You don't have internet connection.";
					dialogHelper.showAlert(this);

				}
			}else{
				// Same extras onClick sends to the card screen, so the card screen can return with
				// the booking state intact.
				Intent intent;
				intent = new Intent(this, CardActivity.class);
				intent.putExtra("TIME_ARRAY", timeArray);
				intent.putExtra("LOCATION_CHOOSED", locationId);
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
				intent.putExtra("NOTE", note);
	
				finish();				
				startActivity(intent);
			}
		}else{
			Intent intent;
			intent = new Intent(this, CardActivity.class);
			intent.putExtra("TIME_ARRAY", timeArray);
			intent.putExtra("LOCATION_CHOOSED", locationId);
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
			intent.putExtra("NOTE", note);

			finish();				
			startActivity(intent);			
		}
		
	}

	/**
	 * settings must exist before anything else, and both receivers are registered before
	 * fetchPolicy can run, so no reply is missed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancellation);

		settings = new SessionStore(getApplicationContext());
		appSettings = getSharedPreferences("MyAppSettings", Context.MODE_PRIVATE);
	
		this.checkboxLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		checkboxLayout.setOnClickListener(this);
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_cancellation);
		checkBox.setOnClickListener(this);
		this.primaryButton = (Button) findViewById(R.id.button1_cancellation);
		this.secondaryButton = (Button) findViewById(R.id.button2_cancellation);
		this.secondaryButton.setOnClickListener(this);
		((Button) findViewById(R.id.button1_cancellation)).setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/LANENAR.ttf"));
		((Button) findViewById(R.id.button2_cancellation)).setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/LANENAR.ttf"));

		this.policyText = (TextView) findViewById(R.id.textView1);
		// Only senders holding AppUtils.RECEIVER_PERMISSION can reach these receivers.
		registerReceiver(tokenReceiver, new IntentFilter("com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
		registerReceiver(messageReceiver, new IntentFilter("com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);
		dialogHelper = new AlertHelper(this);

		Intent intent = getIntent();
		// Every booking value comes from the previous screen's extras, and getExtras must be
		// non-null.
		timeArray = intent.getExtras().getString("TIME_ARRAY");
		this.locationId = intent.getExtras().getString("LOCATION_CHOOSED");
		this.locationName = intent.getExtras().getString("LOCATION_NAME");
		this.locationDisplay = intent.getExtras().getString("LOCATION_USER_DISPLAY");
		this.serviceChosen = intent.getExtras().getString("SERVICE_CHOOSED");
		serviceIds = intent.getExtras().getString("SERVICE_CHOOSED").split("!");
		this.serviceName = intent.getExtras().getString("SERVICE_NAME");
		this.serviceType = intent.getExtras().getString("SERVICE_TYPE");
		this.serviceDuration = intent.getExtras().getString("SERVICE_DURATION");
		this.day = intent.getExtras().getString("DAY");
		this.dayFormatted = intent.getExtras().getString("DAY_FORMATTED");
		this.time = intent.getExtras().getString("TIME");
		this.timeFormatted = intent.getExtras().getString("TIME_FORMATTED");
		this.note = intent.getExtras().getString("NOTE");
		this.cardNumber = intent.getExtras().getString("CARD_NUMBER");
		this.securityCode = intent.getExtras().getString("SECURITY_CODE");
		this.expiration = intent.getExtras().getString("EXPIRATION");
		this.billingZip = intent.getExtras().getString("BILLING_ZIP");
		this.serviceChosen = intent.getExtras().getString("SERVICE_CHOOSED");
		// A stored security_code overrides the SECURITY_CODE extra.
		if(appSettings.getString("security_code", null) != null){
			securityCode = appSettings.getString("security_code", "");
		}
		
		// With a stored card type, the stored expiry's characters 6 to 18 are read as epoch
		// milliseconds. This fits a 13-digit "/Date(millis)/" value, which is then reformatted to
		// MM/yyyy so bookAppointment can convert it back.
		if(settings.getCardType() != null){
			String ccexpiry = settings.preferences.getString("ccexpiry", null);			
			Calendar myCalendar = Calendar.getInstance();
			
			if(settings.isDebug())
				System.out.println(ccexpiry.subSequence(6, 19));
			
            myCalendar.setTimeInMillis(Long.parseLong(ccexpiry.subSequence(6, 19) + ""));
            expiration = DateFormat.format("MM/yyyy", myCalendar).toString();
            billingZip = settings.preferences.getString("cczip", null);
			// Stored card type "1" to "4" maps onto cardTypes by subtracting one.
			cardName = cardTypes[Integer.parseInt(settings.getCardType())-1];
		
			// The stored card is offered only when the session id matches the access token;
			// otherwise the plain confirm and cancel labels are used.
			if(settings.getSessionId().matches(settings.getAccessToken())){
				cardNumber = settings.getCardNumber();
				primaryButton.setText(TextHelper.startBuilder("USE CARD ENDING IN ").append(settings.getCardNumber()).toString());
				secondaryButton.setText("NO, UPDATE CARD");
			}
			else{					
				primaryButton.setText("Confirm Booking");
				secondaryButton.setText("Cancel");
			}
		}else{
			primaryButton.setText("Confirm Booking");
			secondaryButton.setText("Cancel");
		}
				
		this.callUsButton = ((Button) findViewById(R.id.button_callus));
		callUsButton.setOnClickListener(this);
		callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

		// For testing
		System.out.println(TextHelper.startBuilder("TIME: ").append(time).toString());

		// one time slot per service, each shifted by the previous service's duration
		String[] times = serviceDuration.split("!");
		// The first slot is the TIME extra verbatim. Each later slot adds the previous service's
		// duration in minutes and is written as millis, "-", and characters 12 to 18 of time. With
		// durations "30!45", the second slot is 30 minutes after the parsed start.
		timeSlots = new String[times.length];
		int index = 0;
		timeSlots[index] = time;		
		try{			
			Calendar calendar = Calendar.getInstance();
			System.out.println("GMT ==>" + time);
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"+time.subSequence(12, 19)));
			
			calendar.setTimeInMillis(Long.parseLong(time.subSequence(12, 19)+""));
			
			while (index < times.length -1) {
				calendar.add(Calendar.MINUTE, Integer.parseInt(times[index]));				
				timeSlots[index + 1] = calendar.getTimeInMillis() + "-" +time.subSequence(12, 19);				
				System.out.println("VALUE" + timeSlots[index+1] + calendar.getTime());				
				index++;
			}			
			
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		// Any name other than the first three, including the empty default when no card is stored,
		// gives 4.
		if (cardName != null) {if (cardName.contains("American Express"))this.cardType = 1;else if(cardName.contains("Visa"))this.cardType = 2; else if (cardName.contains("Master Card"))this.cardType = 3;	else this.cardType = 4;}
		//check if there is a policy saved to cache
		if (settings.preferences.getString("cancellationTime", null) == null) {
			//if no policy cached,fetch it for temporary use
			fetchPolicy();
		} else {
			// Same layout as currentDateTime produces; lenient parsing lets unpadded values
			// through.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			String current = currentDateTime();

			Date d1;
			Date d2;

			try {
				//parse current time		
				d1 = sdf.parse(current);
				
				//parse time of policy cached
				d2 = sdf.parse(settings.getCancellationTime());
				// Integer division truncates: 25.9 hours becomes 25 and refetches, while 24.9
				// becomes 24 and uses the cache. If either parse fails, neither branch runs and
				// the policy text stays as laid out.
				int hoursBetween = (int) ((d1.getTime() - d2.getTime()) / (3600 * 1000));

				if (settings.isDebug())
					System.out.println("hours between saved data " + hoursBetween);
				//check if the time its more than 24 hours, if so, replace cache
				if (hoursBetween > 24) {
					// need to fetch
					fetchPolicy();
				} else {			
					//cache already fetched for next 24 hours, just retrieve it again
					loadCachedPolicy();

				}

			} catch (ParseException e) {

				if (settings.isDebug())
					e.printStackTrace();
			}
		}

	}

	/**
	 * Passes only the fields the summary screen displays, then finishes this activity.
	 */
	public void openSummary() {
		Intent intent;
		intent = new Intent(this, AppointmentSummaryActivity.class);
		intent.putExtra("LOCATION_NAME", locationName);
		intent.putExtra("LOCATION_USER_DISPLAY", locationDisplay);
		intent.putExtra("SERVICE_NAME", serviceName);
		intent.putExtra("DAY", day);
		intent.putExtra("TIME_FORMATTED", timeFormatted);
		intent.putExtra("NOTE", note);
		finish();
		startActivity(intent);
	}

	/**
	 * Yes goes to AddToCalendarListener and No to SkipCalendarListener. An outside touch cannot
	 * dismiss the dialog, so one of them must be chosen.
	 */
	public void showConfirmDialog(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle(title);
		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText(message);

		Button positive = (Button) dialog.findViewById(R.id.positiveButton);
		positive.setText("Yes");
		positive.setOnClickListener(new AddToCalendarListener(this, dialog, context));

		Button negative = (Button) dialog.findViewById(R.id.negativeButton);
		negative.setText("No");
		negative.setOnClickListener(new SkipCalendarListener(this, dialog));

		dialog.show();

	}

	/**
	 * A single OK button handled by MessageDialogListener; it cannot be dismissed by an outside
	 * touch.
	 */
	public void showMessageDialog(String title, String message, Context context) {
		final Dialog dialog = new Dialog(context);
		
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle(title);
		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText(message);

		Button positive = (Button) dialog.findViewById(R.id.positiveButton);
		positive.setText("OK");
		positive.setOnClickListener(new MessageDialogListener(this, dialog));

		dialog.show();
	}

	/**
	 * A single OK button that only closes the dialog through DismissClickListener.
	 */
	public void showErrorDialog(String title, String message, Context context) {
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle(title);
		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText(message);

		Button positive = (Button) dialog.findViewById(R.id.positiveButton);
		positive.setText("OK");
		positive.setOnClickListener(new DismissClickListener(this, dialog));

		dialog.show();
	}

	/**
	 * RETRY reruns the booking while one is requested and not yet confirmed; in every other case,
	 * including after a confirmed booking, it refetches the policy.
	 */
	public void showTimeoutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle("Network error");
		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("Request timeout");

		Button positive = (Button) dialog.findViewById(R.id.positiveButton);
		positive.setText("RETRY");
		positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (bookingRequested && !appointmentBooked) {
					bookAppointment();
				} else {
					fetchPolicy();
				}
			}
		});

		Button negative = (Button) dialog.findViewById(R.id.negativeButton);
		negative.setText("CANCEL");
		negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		dialog.show();
	}

	/**
	 * Returns to the menu and finishes, dropping the booking in progress.
	 */
	public void mainPage(View view) {
		Intent intent;
		intent = new Intent(this, MenuActivity.class);
		finish();
		startActivity(intent);
	}

	/**
	 * Back is ignored, so the screen is left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
		// do nothing :)
	}

	public void onClick(View view) {

		Intent intent;
		switch (view.getId()) {
		// The row and the checkbox both set the checked drawable and attach primaryButton's
		// listener. Nothing sets it back, so repeated taps change nothing further.
		case R.id.LinearLayout1:
			/*create style to button*/

			CheckBox checkBox = ((CheckBox) findViewById(R.id.checkbox_cancellation));
			
			checkBox.setBackgroundResource(R.drawable.checkbox_on);
			primaryButton.setOnClickListener(this);
			return;
		case R.id.checkbox_cancellation:
			CheckBox check = ((CheckBox) findViewById(R.id.checkbox_cancellation));
			
			check.setBackgroundResource(R.drawable.checkbox_on);
			primaryButton.setOnClickListener(this);
			return;
		case R.id.button1_cancellation:
			// The plain confirm label leads to card entry; the stored-card label marks the booking
			// as requested and books at once.
			if (primaryButton.getText().toString().trim().equalsIgnoreCase("Confirm Booking")) {
				intent = new Intent(this, CardActivity.class);
			} else {
				bookingRequested = true;
				bookAppointment();
				return;
			}
			break;
		case R.id.button2_cancellation:
			// The update-card label reopens card entry; any other label returns to the main page.
			if (secondaryButton.getText().toString().trim().equalsIgnoreCase("NO, UPDATE CARD")) {
				intent = new Intent(this, CardActivity.class);
			} else {
				mainPage(view);
				return;
			}
			break;
		case R.id.button_callus:
			intent = new Intent(Intent.ACTION_DIAL);
		    intent.setData(Uri.parse("tel:15555550123"));
		    startActivity(intent);
		    return;
		default:
			return;
		}

		// Shared extras for CardActivity, identical to those built in bookAppointment.
		intent.putExtra("TIME_ARRAY", timeArray);
		intent.putExtra("LOCATION_CHOOSED", locationId);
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
		intent.putExtra("NOTE", note);

		finish();
		startActivity(intent);

	}

	/**
	 * Inflates the cancellation menu; returning true shows it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cancellation, menu);
		return true;
	}

	/**
	 * Unregisters both receivers registered in onCreate before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		this.unregisterReceiver(tokenReceiver);
		this.unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/**
	 * Goes back to the confirmation screen with the full set of booking extras.
	 */
	public void previousPage(View view) {
		Intent intent;
		intent = new Intent(this, ConfirmationActivity.class);
		intent.putExtra("TIME_ARRAY", timeArray);
		intent.putExtra("LOCATION_CHOOSED", locationId);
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
		intent.putExtra("NOTE", note);

		finish();
		startActivity(intent);

	}

}
