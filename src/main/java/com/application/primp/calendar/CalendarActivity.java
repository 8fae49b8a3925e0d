/*
 * Lets the user pick a day from a list of six months, then fetches the free appointment times for
 * the chosen location and services on that day. onCreate reads the booking choices from the intent
 * extras, builds the month list, registers two broadcast receivers and asks the server for its
 * information. Replies arrive as broadcasts: messageReceiver handles the server-information and
 * time replies, and tokenReceiver stores new access tokens. searchTimes sends the request for a
 * picked day; a day that has times opens TimeActivity with the booking extras, the times and the
 * day.
 */
package com.application.primp.calendar;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.AppUtils;

import shared.client.app.calendar.CalendarMonth;
import shared.client.app.calendar.MonthListAdapter;
import app.booker.request.BookerRequests;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;

import com.application.primp.R;
import com.application.primp.addservice.AddServiceActivity;
import com.application.primp.time.TimeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends Activity implements View.OnClickListener {
	public Calendar calendar;
	public MonthListAdapter adapter;
	/**
	 * Backing list for the month adapter; onCreate fills it once and then notifies the adapter.
	 */
	public ArrayList<CalendarMonth> months = new ArrayList<CalendarMonth>();
	/**
	 * Zero-based month from Calendar.MONTH; the month loop in onCreate rewrites it when the list
	 * crosses into the next year.
	 */
	public int currentMonth;
	public int currentYear;
	public int visibleMonths = 6; // number of months added to the list
    /**
     * Loop counter for the month loop in onCreate.
     */
    public int index;
	
	public Button callUsButton;

	public TextView chosenLocationText;
	public ImageView arrowButton;
	public int year, month, day;
	public String dayLabel,dayFormatted;
	public String monthName, weekdayName;
	public String locationChoosed, serviceChoosed, serviceName, serviceType, serviceDuration, locationName, locationUserDisplay;

	public AlertHelper alertHelper;
	public ConnectionChecker networkChecker;
	public SessionStore sessionStore;
	public BookerRequests serverRequest;
	public Boolean connected = false;
	/**
	 * Becomes true only when a server-information reply reports success; the retry button uses it
	 * to decide which request to repeat.
	 */
	public Boolean serverInfoLoaded = false;
	/* receives access tokens and timeouts from the network service */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/* Retrieve our preference storage*/
			// The token is kept under "access" in "bloPreferences". isDebug counts as true when it
			// was never stored. commit writes synchronously, before the next step runs.
			SharedPreferences AppInfoSettings = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor infoEditor = AppInfoSettings.edit();
			Log.d("Session Manager Calander BroadCast Reciever =>", "BroadCast Reciever =>");
			if (AppInfoSettings.getBoolean("isDebug", true)) {
				System.out.println("We received a token");
			}
			// The access_token key is checked first, so an intent that carries both keys stores
			// the token and shows no timeout dialog.
			if (intent.getExtras().containsKey("access_token")) {
				/* Store our access token */
				String accessToken = intent.getExtras().getString("access_token");
				if(AppInfoSettings.getBoolean("isDebug", true)) {
					System.out.println("Our TOKEN : received");
				}
				infoEditor.putString("access",accessToken);
				infoEditor.commit();
			}else if(intent.getExtras().containsKey("timeout")){
				if(AppInfoSettings.getBoolean("isDebug", true)) {
					System.out.println("timeout received");
				}
				showTimeoutDialog();
			}
		}
	};

	/**
	 * Chooses a branch by which extras key is present: getTime, getServerInformation or timeout.
	 * An intent with none of these keys is ignored.
	 */
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(sessionStore.isDebug()) {
				System.out.println("Calendar receiver : We received something");
			}
			if (intent.getExtras().containsKey("getTime")) {
				// Stays true unless itineraryList has at least one entry; a missing list throws
				// JSONException, which is caught and leaves it true.
				Boolean failedCase = true;
				String failureMessage = "";
				Log.d("Calender Response time =>", intent.getExtras().toString());
				String response = intent.getExtras().getString("getTime");
				JSONObject myResponse = null;
				Log.d("response Data =>", response);

				/* Untangle JSON package */
				if (response != null && !response.equals("")) {
					myResponse = AppUtils.parseJson(response);
					System.out.println("Response Itenary date =>" + myResponse);
				}

				/* Request a new access token if the one provided was invalid */
				if (response.contains("invalid access token")) {
					failureMessage = "invalid access token";
				}
                 int size = 0;

				try {
				size	=	myResponse.getJSONArray("itineraryList").length();
				if (size>0){
					failedCase = false;
				}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				/* Process the returned data */
				JSONArray availability = null;
				String formattedTimes = null;
						try {
							if (myResponse != null) {
								availability = myResponse.getJSONArray("itineraryList");
								System.out.println("TreatmentAvailabilitySearchItems ==>" + availability);
								// Only the first itinerary's availabilities are read.
								JSONArray presentTime = availability.getJSONObject(0).getJSONArray("availabilities");

								System.out.println("TreatmentAvailabilitySearchItems 1111==>" + presentTime);
								if(presentTime.length()>0){
									if (presentTime.length() > 0) {
										formattedTimes = null;
										// Each slot adds the first 25 characters of its
										// startDateTime followed by a comma. Two slots give
										// "<first 25>,<second 25>," with a trailing comma, and
										// this string is passed on as TIME_ARRAY.
										for (int i = 0; i < presentTime.length(); i++) {
											String timeSequence;
											timeSequence = presentTime.getJSONObject(i).getString("startDateTime");
											System.out.println("Time Sequence ==>"+timeSequence.subSequence(0,25));
											if(formattedTimes == null) {
												formattedTimes = timeSequence.subSequence(0,25)+",";
											}else {
												formattedTimes = formattedTimes+ timeSequence.subSequence(0,25)+",";
											}
										}
									}
								}else {
									// This branch runs while failedCase is already false, so the
									// message makes the check below show the no-times alert
									// instead of moving on.
									failureMessage = "No available times for the selected date.";
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					//If there are no failed Cases success message
					if(!failedCase){
						if (!failureMessage.contains("No available times for the selected date")
								&& formattedTimes != null && formattedTimes.length() > 0) {

							if(sessionStore.isDebug()) {
								System.out.println(" no times");
							}
							Intent timeIntent = new Intent(CalendarActivity.this, TimeActivity.class);
							timeIntent.putExtra("TIME_ARRAY", formattedTimes);
							timeIntent.putExtra("LOCATION_CHOOSED", locationChoosed);
							timeIntent.putExtra("LOCATION_NAME", locationName);
							timeIntent.putExtra("LOCATION_USER_DISPLAY", locationUserDisplay);
							timeIntent.putExtra("SERVICE_CHOOSED", serviceChoosed);
							timeIntent.putExtra("SERVICE_NAME", serviceName);
							timeIntent.putExtra("SERVICE_TYPE", serviceType);
							timeIntent.putExtra("SERVICE_DURATION", serviceDuration);
							timeIntent.putExtra("DAY", dayLabel);
							timeIntent.putExtra("DAY_FORMATTED", dayFormatted);
							// Closes this screen before opening the time screen, so going back
							// from there does not return here.
							finish();
							startActivity(timeIntent);
						}else{
							alertHelper.title = "Error";
							alertHelper.message = "Sorry, there are no times available for the date you have selected.";
							alertHelper.showAlert(context);
						}
					//request a new access token if the one provided was invalid
					}else {
						// A new token is requested here; it arrives later as a broadcast that
						// tokenReceiver stores under "access".
						if (failureMessage.contains("invalid access token")) {
							try {
								/* Ask for a new access token */
								alertHelper.progressMessage = "Retrieving new access token...";
								serverRequest = new BookerRequests(alertHelper.createProgressDialog());
								serverRequest.getToken();
							} catch (JSONException e) {
								Log.d("JSON EXCEPTION ::", ":: error Catch");
							}

						}else {
							alertHelper.title = "Error";
							alertHelper.message = "Failed!";
							alertHelper.showAlert(context);
						}
					}

			}else if(intent.getExtras().containsKey("getServerInformation")) {
				String response = intent.getExtras().getString("getServerInformation");
				JSONObject myResponse = null;
				/* Untangle JSON package */
				if (response != null && !response.equals("")) {
					myResponse = AppUtils.parseJson(response);
					try {
						System.out.println("Access Token Data Calender=>"
								+ (sessionStore.getAccessToken() != null ? "present" : "missing"));
						System.out.println("Access Token Data Calender Sign IN =>"+sessionStore.getSessionId());
						/* Process the returned data */
						if (!myResponse.getBoolean("IsSuccess")) {
							/*request a new access token if the one provided was invalid*/
							if (response.contains("invalid access token")) {
								/* Ask for a new access token */
								alertHelper.progressMessage = "Retrieving new access token...";
								serverRequest = new BookerRequests(alertHelper.createProgressDialog());
								serverRequest.getToken();
							}else {
								alertHelper.title = "Error";
								alertHelper.message = "Failed!";
								alertHelper.showAlert(context);
							}
						}else {
							try {
								// The flag is set before the offset is read, so the retry button
								// treats server information as loaded even if reading the offset
								// throws.
								serverInfoLoaded = true;
								myResponse.getInt("ServerTimeZoneOffset");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}else if(intent.getExtras().containsKey("timeout")){
				if(sessionStore.isDebug()) {
					System.out.println("timeout received");
				}
				showTimeoutDialog();
			}
		}
	};
	/**
	 * Checks connectivity, then sends a GET for server information with the stored access token as
	 * a query parameter. The reply comes back through messageReceiver rather than a return value.
	 */
	public void requestServerInformation(){
		this.networkChecker = new ConnectionChecker(getApplicationContext());
		connected = this.networkChecker.isConnected();
		String accessToken;
		if (connected) {
			accessToken = this.sessionStore.getAccessToken();


			this.alertHelper.progressMessage = "Retrieving GMT...";
			this.serverRequest = new BookerRequests(this.alertHelper.createProgressDialog());
			// This string matches the extras key that messageReceiver checks for the
			// server-information reply.
			this.serverRequest.currentAction = "getServerInformation";
			if (BookerRequests.settings.isDebug()) {
				System.out.println("request to server WebService4/json/CustomerService.svc/server_information/?access_token=***");
			}
			this.serverRequest.client.executeGet(BookerRequests.settings.getBaseUrl()
					+ "WebService4/json/CustomerService.svc/server_information/?access_token=" + accessToken,
					this.serverRequest.currentAction);
			if (BookerRequests.settings.isDebug()) {
				System.out.println("Request sent to server, awaiting reply  ");
			}
		} else {
			this.alertHelper.title = "No Internet Connection";
			this.alertHelper.message = "You don't have internet connection.";
			this.alertHelper.showAlert(this);
		}
	}

	/**
	 * Stores the picked day in fields so that a retry from the timeout dialog can repeat the same
	 * search. It builds a display label of the form "<weekday> <month name> <day>, <year>" and a
	 * "<year> <month> <day>" string for TimeActivity, and sends the time request for that day.
	 */
	public void searchTimes(int year, int month, int day, String monthName, String weekDayName) {

		this.year = year;
		this.month = month;
		this.day = day;
		this.monthName = monthName;
		this.weekdayName = weekDayName;
		this.dayLabel = weekDayName+" "+monthName+" "+day+", "+year;
		this.dayFormatted = year+" "+month+" "+day;
		Calendar cal = new GregorianCalendar();
		// Sets the calendar to the start of the picked day; Date.toString then gives the start
		// time as text in the form "EEE MMM dd HH:mm:ss zzz yyyy", which is what getTime receives.
		cal.set(year,month,day,0,0,0);
		String dateTime = null;
		System.out.println(":: Year ::"+year+":::Month:::"+month+"::: Day :::"+day);
		Date date = cal.getTime();
		dateTime = date.toString();
		System.out.println("Start Time =>" + dateTime);
		cal.add(Calendar.DAY_OF_YEAR,1);
		long end = cal.getTimeInMillis();
		System.out.println(end);
		this.networkChecker = new ConnectionChecker(getApplicationContext());
		this.connected = this.networkChecker.isConnected();
		if (this.connected) {
			try {
				this.sessionStore.getAccessToken();
				this.alertHelper.progressMessage = "Retrieving times...";
				this.serverRequest = new BookerRequests(this.alertHelper.createProgressDialog());
				System.out.println("serviceList"+serviceChoosed);
				// SERVICE_CHOOSED holds several services joined by "!", so "12!15" becomes the
				// array {"12", "15"}.
				String []serviceArray=serviceChoosed.split("!");
				serverRequest.getTime(locationChoosed, dateTime, serviceArray);
			} catch (JSONException e) {
				this.alertHelper.title = "Error";
				this.alertHelper.message = "The server did not respond.";
				this.alertHelper.showAlert(this);
				e.printStackTrace();
			}
		} else {
			this.alertHelper.title = "No Internet Connection";
			this.alertHelper.message = "You don't have internet connection.";
			this.alertHelper.showAlert(this);
		}
	}

	public void showTimeoutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle("Network error");
		dialog.setCanceledOnTouchOutside(false);
		// set the custom dialog components - text and buttons
		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("Request timeout");

		Button dialogButton = (Button) dialog.findViewById(R.id.positiveButton);
		dialogButton.setText("RETRY");
		// retry closes the dialog and repeats the request that timed out
		dialogButton.setOnClickListener(new View.OnClickListener() {
			// The retry button repeats the server-information request until that request has
			// succeeded, and after that it repeats the time search for the stored day.
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.dismiss();
				if (serverInfoLoaded == false) {
					requestServerInformation();
				}else{
					searchTimes(year,month,day,monthName,weekdayName);
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.negativeButton);
		cancelButton.setText("CANCEL");
		// if button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onClick(View view) {
		// The call-us button dials; every other view using this listener, such as the back arrow,
		// goes to the previous page.
		int id = view.getId();

		switch (id) {
			case R.id.button_callus:
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:15555550123"));
				startActivity(callIntent);
				break;
			default:
				previousPage(view);
		}
		}

	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_calendar);
			// Both receivers are registered before the server request at the end of onCreate, so
			// its reply and any timeout can be received.
			registerAppReceiver(tokenReceiver, new IntentFilter("com.application.blo.network.TOKEN"));
			registerAppReceiver(messageReceiver, new IntentFilter("com.application.blo.network.MESSAGE"));

			this.alertHelper = new AlertHelper(this);

			calendar = Calendar.getInstance(Locale.getDefault());
			currentMonth = calendar.get(Calendar.MONTH);
			currentYear = calendar.get(Calendar.YEAR);

			ListView dateList = (ListView) findViewById(R.id.listView1);
			adapter = new MonthListAdapter(this, months);
			dateList.setAdapter(adapter);
			// If the list starts at currentMonth 9, indexes 0 to 2 give months 9, 10 and 11. At
			// index 3, 9+3 is more than 11, so currentMonth becomes -3 and the year goes up by
			// one. Index 3 then gives month 0, and indexes 4 and 5 give months 1 and 2.
			for (index = 0; index < visibleMonths; index++) {
				if (currentMonth + index > 11) {
					currentMonth = -index;
					currentYear++;
				}
				months.add(new CalendarMonth(this, currentMonth + index, currentYear));
			}
			adapter.notifyDataSetChanged();

			arrowButton = (ImageView) findViewById(R.id.arrow_btn_calendar);
			arrowButton.setOnClickListener(this);

			Intent intent = getIntent();
			locationChoosed = intent.getExtras().getString("LOCATION_CHOOSED");
			locationName = intent.getExtras().getString("LOCATION_NAME");
			locationUserDisplay = intent.getExtras().getString("LOCATION_USER_DISPLAY");
			serviceChoosed = intent.getExtras().getString("SERVICE_CHOOSED");
			serviceName = intent.getExtras().getString("SERVICE_NAME");
			serviceType = intent.getExtras().getString("SERVICE_TYPE");
			serviceDuration = intent.getExtras().getString("SERVICE_DURATION");

			chosenLocationText = (TextView) findViewById(R.id.choosen_location);
			chosenLocationText.setText(locationUserDisplay);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
			chosenLocationText.setTypeface(font);

			callUsButton = (Button) findViewById(R.id.button_callus);
			callUsButton.setOnClickListener(this);
			Typeface callFont = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
			callUsButton.setTypeface(callFont);

			this.sessionStore = new SessionStore(getApplicationContext());

			// Called last because it uses sessionStore and alertHelper, which are both created
			// earlier in this method.
			this.requestServerInformation();
		}

	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return true;
		}

		/**
		 * On API 33 and later the receiver is registered as not exported. On older versions, only
		 * senders that hold AppUtils.RECEIVER_PERMISSION can deliver to it.
		 */
		private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter, AppUtils.RECEIVER_PERMISSION, null);
			}
		}

		@Override
		public void onDestroy() {
			// Undoes both registrations made in onCreate.
			unregisterReceiver(tokenReceiver);
			unregisterReceiver(messageReceiver);
			super.onDestroy();
		}

	/**
	 * Returns to AddServiceActivity with the location and service extras this screen received, and
	 * closes this screen first.
	 */
	public void previousPage(View view) {

		Intent intent = new Intent(this, AddServiceActivity.class);
		intent.putExtra("LOCATION_CHOOSED",locationChoosed);
		intent.putExtra("LOCATION_NAME",locationName);
		intent.putExtra("LOCATION_USER_DISPLAY",locationUserDisplay);
		intent.putExtra("SERVICE_CHOOSED",serviceChoosed);
		intent.putExtra("SERVICE_NAME",serviceName);
		intent.putExtra("SERVICE_TYPE",serviceType);
		intent.putExtra("SERVICE_DURATION",serviceDuration);
		finish();
		startActivity(intent);
	}

}
