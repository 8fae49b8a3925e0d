/*
 * Shows a customer's appointments in a list and handles cancelling one. On creation it either
 * requests locations from the booking service (when no last-update stamp is stored or it is more
 * than 24 hours old) or reads a cached location list from a file, and once locations are in it
 * requests appointments. Replies arrive as broadcasts: messageReceiver parses them, and
 * tokenReceiver stores a fresh access token and repeats the first unfinished step. The
 * locationsLoaded and appointmentsLoaded flags are shared across these callbacks and pick that
 * step. confirmCancellation reads appointmentId, appointmentTime and appointmentToCancel, so they
 * must be set before it runs; a confirmed cancel removes the matching calendar event, rewrites the
 * cached event file and restarts the activity.
 */
package com.application.primp.appointment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.appointment.ui.AppointmentAdapter;
import app.appointment.ui.AppointmentItem;
import app.appointment.ui.ConfirmClickListener;
import app.appointment.ui.DialPhoneClickListener;
import app.appointment.ui.DismissClickListener;
import app.appointment.ui.PreviousPageClickListener;
import app.booker.request.BookerRequests;
import app.booker.response.AppointmentResponseParser;
import app.booker.response.LocationResponseParser;
import app.calendar.CalendarEvent;
import app.collect.FilterIterator;
import app.collect.IterableHolder;
import app.collect.predicate.Predicate;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.location.Location2;
import app.storage.AppUtils;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the call-us button and the menu arrow; onClick tells them
 * apart by view id.
 */
public class AppointmentActivity extends Activity implements OnClickListener {

	public Button callUsButton;
	public ImageView menuButton;
	/**
	 * Handed to AppointmentResponseParser when appointments are parsed, so it must be filled
	 * first; a location reply replaces the list object rather than refilling it.
	 */
	public ArrayList<Location2> locations;
	public ListView appointmentList;
	public AppointmentAdapter adapter;
	public ConnectionChecker network;
	public BookerRequests request;
	public AlertHelper messenger;
	public SessionStore session;
	/**
	 * Start time in epoch milliseconds of the appointment picked for cancelling;
	 * confirmCancellation measures the notice from it and the cleanup in showMessageDialog
	 * compares it with the number taken from each cached event.
	 */
	public long appointmentTime;
	/**
	 * Compared with the int ID in a cancel reply, which unboxes it, so it must be non-null by the
	 * time that reply arrives or the receiver's catch-all swallows the failure.
	 */
	public Integer appointmentId;
	/**
	 * Its location field becomes the phone number for the call-store dialog when a cancellation is
	 * refused.
	 */
	public AppointmentItem appointmentToCancel;
	/**
	 * Both loaded flags only ever go from false to true here and decide which step a new token or
	 * a timeout retry repeats.
	 */
	public Boolean internetPresent = false, appointmentsLoaded = false,
			locationsLoaded = false;

	/**
	 * locations starts empty so the clear() calls in the receivers and the cache loader never meet
	 * null.
	 */
	public AppointmentActivity() {
		locations = new ArrayList<Location2>();
		calendarEvents = new ArrayList<CalendarEvent>();
		filteredEvents = new ArrayList<CalendarEvent>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);

		// Receivers are registered before any request is sent, so no reply can arrive unheard;
		// onDestroy unregisters both.
		this.registerAppReceiver(this.tokenReceiver, new IntentFilter(
				"com.application.blo.network.TOKEN"));
		this.registerAppReceiver(this.messageReceiver, new IntentFilter(
				"com.application.blo.network.MESSAGE"));

		menuButton = (ImageView) this
				.findViewById(R.id.arrow_btn_menu_appointment);
		menuButton.setOnClickListener(this);

		callUsButton = (Button) this.findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);

		Typeface fontType = Typeface.createFromAsset(this.getAssets(),
				"fonts/LANENAR.ttf");
		callUsButton.setTypeface(fontType);

		appointmentList = (ListView) this.findViewById(R.id.list_appointments);

		session = new SessionStore(getApplicationContext());
		messenger = new AlertHelper(this);

		System.out.println("session.getLocationTime() :::::"
				+ session.getLastUpdate());

		// No stored stamp means nothing has been cached yet, so fresh locations are requested.
		if (session.getLastUpdate() == null) {
			this.fetchLocations();
		} else {
			// Uses the same pattern formatNow writes; its unpadded fields, such as a one-digit
			// month or minute, still parse because delimiters separate them.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			String currentTime = this.formatNow();
			Date currentDate;
			Date lastSavedTime;
			int differenceHours = 0;
			try {
				currentDate = sdf.parse(currentTime);
				lastSavedTime = sdf.parse(session.getLastUpdate());
				// Whole hours, truncated: 24 hours 59 minutes gives 24 and still uses the cache,
				// so only 25 hours or more refetch.
				differenceHours = (int) ((currentDate.getTime() - lastSavedTime
						.getTime()) / (60 * 60 * 1000));

				if (session.isDebug())
					System.out.println("hours between saved data "
							+ differenceHours);

				if (differenceHours > 24)
					this.fetchLocations();
				else
					this.loadCachedAppointments();
			} catch (ParseException e) {
				if (session.isDebug())
					e.printStackTrace();
			}

		}
	}

	/**
	 * From API 33 the receiver is registered as not exported; on older versions senders must
	 * instead hold AppUtils.RECEIVER_PERMISSION.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter, AppUtils.RECEIVER_PERMISSION, null);
		}
	}

	/**
	 * Receives the result of a token request made after an invalid-token error, or a timeout
	 * notice.
	 */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle info = intent.getExtras();
			SharedPreferences bloPreferences = context.getSharedPreferences(
					"bloPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = bloPreferences.edit();

			// The debug flag defaults to true when the key is absent, so logging is on until it is
			// set.
			if (bloPreferences.getBoolean("isDebug", true)) {
				System.out.println("We received a token");
			}

			if (info.containsKey("access_token")) {
				String token = info.getString("access_token");

				if (bloPreferences.getBoolean("isDebug", true)) {
					System.out.println("Our TOKEN : [hidden]");
				}

				// Stored under "access" in the private bloPreferences file before the pending step
				// is repeated.
				editor.putString("access", token);
				editor.commit();

				// A new token repeats the first step not yet done: locations, then appointments
				// (appointmentsLoaded stays false until they have parsed once), then the pending
				// cancellation.
				if (!locationsLoaded)
					fetchLocations();
				else if (appointmentsLoaded == false)
					fetchAppointments();
				else
					confirmCancellation();
			} else if (info.containsKey("timeout")) {
				if (bloPreferences.getBoolean("isDebug", true))
					System.out.println("timeout received");

				// A timeout opens the retry dialog, which repeats the same unfinished step.
				showTimeoutDialog();
			}

		}
	};
	/**
	 * One receiver handles location, appointment and cancel replies, chosen by which extra key is
	 * present; the whole body sits in a catch-all that only logs, so any failure, such as null
	 * extras, just ends processing.
	 */
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject JSONresponse = null;
			try {
				System.out
						.println("session onRecieve Customer Appointment =>"
								+ session.preferences
										.getString("customerAppointmentList",
												null));
				if (session.isDebug())
					System.out
							.println("Appointment receiver : We received something");

				// Check response for location communication
				if (intent.getExtras().containsKey("getLocationsPartial")) {
					// The location JSON comes in the broadcast extra itself.
					LocationResponseParser parser = new LocationResponseParser();
					String result;
					String JSONString = intent.getExtras().getString(
							"getLocationsPartial");
					result = parser.parseLocations(JSONString);

					if (result == "ok") {
						locations.clear();
						// The old list is emptied and then replaced by the parser's own list, so
						// only the new entries remain.
						locations = parser.locations;
						locationsLoaded = true;
						// Appointments are requested only after locations parse, since their
						// parser needs this list.
						fetchAppointments();
					} else {
						// An invalid-token error asks for a new token instead of alerting;
						// tokenReceiver then re-runs fetchLocations because locationsLoaded is
						// still false.
						if (!parser.errorMessage.contains("invalid access token")) {
							messenger.title = "Error";
							messenger.message = result;
							messenger.showAlert(context);
						} else {
							try {
								messenger.progressMessage = "Retrieving new access token...";
								request = new BookerRequests(messenger.createProgressDialog());
								request.getToken();
							} catch (JSONException e) {
								Log.d("JSON EXCEPTION ::", ":: error Catch");
							}
						}
					}
					// check response for appointments
				} else if (intent.getExtras().containsKey(
						"GetCustomerAppointments")) {
					if (session.isDebug()) {
						System.out.println(" status from appointments\n  ");
					}
					// The appointment body is read from shared preferences under
					// customerAppointmentList, not from the broadcast extras.
					String customerAppointments = session.preferences
							.getString("customerAppointmentList", null);

					AppointmentResponseParser parser = new AppointmentResponseParser(
							locations);

					String result = parser
							.parseAppointments(customerAppointments);
					System.out.println("Appointment Result =>"
							+ parser.appointments);

					if (result == "ok") {
						// Set before the empty check, so an empty but successful reply still
						// counts as loaded and later tokens go straight to cancellation.
						appointmentsLoaded = true;
						if (parser.appointments.size() > 0) {
							// Upcoming items are those whose upcoming flag is set.
							FilterIterator filtered = new FilterIterator(
									new IterableHolder<AppointmentItem>(
											parser.appointments),
											new Predicate() {

										@Override
										public boolean test(
												Object o) {
											AppointmentItem input = (AppointmentItem) o;
											return input.upcoming;
										}
									});

							ArrayList<AppointmentItem> upcoming = new ArrayList<AppointmentItem>();

							while (filtered.hasNext()) {

								upcoming.add((AppointmentItem) filtered.next());
							}

							// Sorting
							Collections.sort(upcoming,
									new Comparator<AppointmentItem>() {
										@Override
										public int compare(AppointmentItem lhs,
												AppointmentItem rhs) {
											System.out.println("Filtered List No in time milliseconds ::::: ==> "
													+ rhs.startDate);
											return lhs.startDate.compareTo(rhs.startDate);
										}
									});

							// Keeps non-upcoming items whose start day is today or earlier. Both
							// dates are cut to midnight by formatting as dd/MM/yyyy and parsing
							// back, so a start two days ago passes because now is after its
							// midnight, while a non-upcoming item dated tomorrow gives diffDays 1
							// and fails, landing in neither list.
							FilterIterator filteredPast = new FilterIterator(
									new IterableHolder<AppointmentItem>(
											parser.appointments),
											new Predicate() {

										@Override
										public boolean test(Object o) {
											AppointmentItem input = (AppointmentItem) o;
											// startDate is expected in the "/Date(milliseconds)/"
											// form; stripping the wrapper leaves the number for
											// Long.parseLong.
											String cur = input.startDate.replace(
													"/Date(", "").replace(")/",
													"");

											SimpleDateFormat df = new SimpleDateFormat(
													"dd/MM/yyyy");
											String dateStart = df.format(new Date(
													Long.parseLong(cur)));
											String dateStop = df.format(new Date());
											Date d1 = null;
											Date d2 = null;
											long diff = 0;
											long diffDays = 0;
											try {
												d1 = df.parse(dateStart);
												d2 = df.parse(dateStop);
												diff = d1.getTime() - d2.getTime();
												diffDays = (diff / (24 * 60 * 60 * 1000)) % 365;
											} catch (ParseException e) {
												e.printStackTrace();
											}
											// If current date has passed appointment
											// date
											if (input.upcoming == false
													&& (new Date().after(d1) || diffDays < -90)) {
												return true;
											} else {
												return false;
											}
										}
									});

							ArrayList<AppointmentItem> past = new ArrayList<AppointmentItem>();

							// Adding filtered list
							while (filteredPast.hasNext()) {

								past.add((AppointmentItem) filteredPast.next());
							}

							// Sorting
							Collections.sort(past,
									new Comparator<AppointmentItem>() {
										@Override
										public int compare(AppointmentItem lhs,
												AppointmentItem rhs) {
											System.out.println("Filtered List Yes in time milliseconds ::::: ==> "
													+ rhs.startDate);
											return lhs.startDate.compareTo(rhs.startDate);
										}
									});

							// Upcoming items come first, then past ones, each ascending by
							// startDate.
							ArrayList<AppointmentItem> sorted = new ArrayList<AppointmentItem>();
							sorted.addAll(upcoming);
							sorted.addAll(past);

							adapter = new AppointmentAdapter(
									AppointmentActivity.this, sorted);
							appointmentList.setAdapter(adapter);

							// Runs after the adapter is set, so calendarEvents holds the
							// still-future cached events before any cancellation cleanup.
							loadCachedEvents();
						} else {
							messenger.title = "Notice";
							messenger.message = "You don't have any appointment scheduled at this time.";
							messenger.showAlert(context);
						}
					} else {
						if (!parser.errorMessage.contains("invalid access token")) {
							messenger.title = "Error";
							messenger.message = "An error occurred while retrieving customer's appointments.";
							messenger.showAlert(context);
						} else {
							try {
								System.out
										.println(" Appointment Activity Array Adapter => 333"
												+ parser);

								messenger.progressMessage = "Retrieving new access token...";
								request = new BookerRequests(messenger.createProgressDialog());
								request.getToken();
							} catch (JSONException e) {
								Log.d("JSON EXCEPTION ::", ":: error Catch");
							}
						}
					}
					// check response for appointment cancellation
				} else if (intent.getExtras().containsKey(
						"cancelAppointment")) {
					if (session.isDebug())
						System.out
								.println(" status from cancel appointments\n  ");
					// Unlike the appointment list, the cancel reply comes in the broadcast extra
					// and is parsed only when present.
					String customerCancelAppointments = intent.getExtras()
							.getString("cancelAppointment");

					if ((customerCancelAppointments != null)
							&& (customerCancelAppointments != "")) {
						JSONresponse = AppUtils
								.parseJson(customerCancelAppointments);
					}

					if (JSONresponse != null) {
						try {
							// IsSuccess is read as a string and checked for "true".
							if (JSONresponse.getString("IsSuccess").contains(
									"true")) {
								Boolean isCancelled = JSONresponse
										.getJSONObject("Appointment")
										.getBoolean("IsCancelled");

								// A matching ID with IsCancelled true opens the dialog with
								// refresh on, which triggers calendar cleanup and a restart; a
								// non-matching ID shows an error only when IsCancelled is false,
								// otherwise nothing is shown.
								if (JSONresponse.getJSONObject("Appointment")
										.getInt("ID") == appointmentId) {
									if (isCancelled) {
										showMessageDialog(
												AppointmentActivity.this,
												"Notice",
												"An appointment Cancelled Successfully!",
												true);
									} else {
										showMessageDialog(
												AppointmentActivity.this,
												"Notice",
												"The appointment from the server does not correspond.",
												false);
									}
								} else {
									if (!isCancelled)
										showMessageDialog(
												AppointmentActivity.this,
												"Error",
												"The appointment couldn't be canceled.",
												false);
								}
							} else {
								// An invalid-token failure requests a new token; since both loaded
								// flags are set by now, tokenReceiver calls confirmCancellation
								// again.
								if (JSONresponse.getString("ErrorMessage")
										.contains("invalid access token")) {
									messenger.progressMessage = "Retrieving new access token...";
									request = new BookerRequests(messenger.createProgressDialog());
									request.getToken();
								} else {
									messenger.title = "Error";
									messenger.message = "An error occurred while cancelling customer's appointment.";
									messenger.showAlert(context);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (intent.getExtras().containsKey("timeout")) {
					if (session.isDebug())
						System.out.println("timeout received");

					showTimeoutDialog();
				}
			} catch (Exception e) {
				Log.d("ON Recieve Expection :::", e.getMessage() + "");
			}
		}
	};

	/**
	 * Requests up to 20 appointments for the session's customer, newest created first. The action
	 * name is the same string messageReceiver looks for among reply extras; with no connection it
	 * only alerts and leaves appointmentsLoaded false.
	 */
	public void fetchAppointments() {
		network = new ConnectionChecker(getApplicationContext());
		internetPresent = network.isConnected();

		if (internetPresent) {
			String token = session.getAccessToken();
			String customerId = session.getCustomerId();

			System.out.println("Access Token URL ==>[hidden]");

			messenger.progressMessage = "Retrieving appointments...";
			request = new BookerRequests(messenger.createProgressDialog());
			request.currentAction = "GetCustomerAppointments";
			if (BookerRequests.settings.isDebug())
				System.out.println("request to server url appointment "
						+ BookerRequests.settings.getBaseUrl()
						+ "customer/customer" + "/" + customerId
						+ "/appointments?access_token=" + "[hidden]"
						+ "&only_active=false&includeDependentAppointments=false&onlyClasses=false&sortDirection=Ascending&sortBy=DateCreated&count=20");
			// The URL logged above is not the one sent here: the query parameters and sort
			// direction differ.
			request.client.executeGet(BookerRequests.settings.getBaseUrl()
					+ "customer/customer/" + customerId
					+ "/appointments?access_token=" + token
					+ "&onlyActiveAppointments=false&includeDependentAppointments=false&onlyClasses=false&sortDirection=Descending&sortBy=DateCreated&count=20",
					request.currentAction);
			if (BookerRequests.settings.isDebug())
				System.out.println("Request sent to server, awaiting reply  ");
		} else {
			messenger.title = "No Internet Connection";
			messenger.message = "You don't have internet connection.";
			messenger.showAlert(this);
		}
	}

	/**
	 * Requests locations with the current token; a JSONException from building the request shows a
	 * server error alert.
	 */
	public void fetchLocations() {
		network = new ConnectionChecker(getApplicationContext());
		internetPresent = network.isConnected();
		System.out.println("isInternetPresent ::::" + internetPresent);

		if (internetPresent) {
			String token = session.getAccessToken();

			try {
				messenger.progressMessage = "Retrieving locations...";
				request = new BookerRequests(messenger.createProgressDialog());
				request.getLocationsPartial(token, 1000);
			} catch (JSONException e) {
				messenger.title = "Error";
				messenger.message = "The server did not respond.";
				messenger.showAlert(this);
			}
		} else {
			messenger.title = "No Internet Connection";
			messenger.message = "You don't have internet connection.";
			messenger.showAlert(this);
		}
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded: month 3, day 7 at
	 * 9:05 gives "3/7/<year> 9:5".
	 */
	public String formatNow() {
		Calendar rightNow = Calendar.getInstance();
		int year = rightNow.get(Calendar.YEAR);
		int month = rightNow.get(Calendar.MONTH) + 1;
		int day = rightNow.get(Calendar.DAY_OF_MONTH);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int minute = rightNow.get(Calendar.MINUTE);
		return month + "/" + day + "/" + year + " " + hour + ":" + minute;
	}

	/**
	 * Works out how many whole hours remain until appointmentTime and either sends the cancel
	 * request or shows a dialog offering to call the store.
	 */
	public void confirmCancellation() {

		boolean isInRange = true;
		long differenceHours = 0;

		Calendar resultdate = Calendar.getInstance();
		resultdate.setTimeInMillis(appointmentTime);
		Date now = Calendar.getInstance().getTime();
		Date appointmentDate = resultdate.getTime();

		System.out.println("Cancel Appointment Call ==>" + resultdate);
		// milliseconds
		long different = appointmentDate.getTime() - now.getTime();
		System.out.println("Cancel Appointment hours ==>" + now);
		System.out.println("Cancel Appointment hours 1111 ==>" + appointmentDate);
		System.out.println("Cancel Appointment diff ==>" + different);

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		// Days ahead are computed only for logging.
		long elapsedDays = different / daysInMilli;
		System.out.println("DiffDays Data ::::" + elapsedDays);

		// Integer division truncates toward zero: 3 hours 59 minutes ahead gives 3, and 30 minutes
		// in the past gives 0.
		long elapsedHours = different / hoursInMilli;

		// Cancelling goes ahead only when at least 4 whole hours are left. For example, 4 hours 30
		// ahead gives 0 and proceeds, while 3 hours 30 ahead gives -1 and shows the call-store
		// dialog. A past appointment gives a negative count and is always refused.
		differenceHours = (int) elapsedHours - 4;
		System.out.println("Cancel Appointment hours ==>" + differenceHours);

		if (differenceHours >= 0) {
			isInRange = true;
		} else {
			isInRange = false;
		}

		System.out.println("Cancel Appointment isInRange ==>" + isInRange);

		if (session.isDebug())
			System.out.println("isInRange" + isInRange);
		if (isInRange) {
			network = new ConnectionChecker(getApplicationContext());
			internetPresent = network.isConnected();
			if (internetPresent) {
				String token = session.getAccessToken();

				try {
					messenger.progressMessage = "Cancelling the appointment...";
					request = new BookerRequests(messenger.createProgressDialog());
					request.cancelAppointment(appointmentId, token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				messenger.title = "No Internet Connection";
				messenger.message = "You don't have internet connection.";
				messenger.showAlert(this);
			}
		} else {
			messenger.title = "Notice";
			messenger.message = "We require 4 hours notice for all cancellations. Please call store to cancel this appointment.";
			Dialog dia = new Dialog(this);
			dia.setContentView(R.layout.custom_window);
			dia.setTitle(messenger.title);
			dia.setCanceledOnTouchOutside(false);
			((TextView) dia.findViewById(R.id.message1)).setText(messenger.message);
			Button yesBt = (Button) dia.findViewById(R.id.positiveButton);
			yesBt.setText("CALL NOW");
			// Requires the adapter and appointmentToCancel to exist, which holds once the
			// appointment list has been shown.
			adapter.phoneNumber = appointmentToCancel.location;
			yesBt.setOnClickListener(new DialPhoneClickListener(adapter, dia, this));

			Button noBt = (Button) dia.findViewById(R.id.negativeButton);
			noBt.setText("CANCEL");
			noBt.setOnClickListener(new DismissClickListener(this, dia));
			dia.show();
		}
	}

	/**
	 * Cached calendar events that were still in the future when loaded from the KEYevents file;
	 * cancellation cleanup writes the survivors back.
	 */
	public ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
	/**
	 * Collects the events kept during cleanup and then becomes calendarEvents.
	 */
	public ArrayList<CalendarEvent> filteredEvents = new ArrayList<CalendarEvent>();

	/**
	 * refresh is true only for a confirmed cancellation; then OK also deletes the matching
	 * calendar event, saves the rest and restarts the activity.
	 */
	public void showMessageDialog(Context context, String title,
			String message, final boolean refresh) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle(title);

		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText(message);

		Button yesButton = (Button) dialog.findViewById(R.id.positiveButton);
		yesButton.setText("OK");

		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (refresh) {
					// Delete from calendar if present
					System.out.println("calendar");
					for (int a = 0; a < calendarEvents.size(); a++) {
						if (session.isDebug())
							System.out.println("Search del "
									+ calendarEvents.get(a).eventId);

						try {
							// Drops the first 6 characters ("/Date(") and the last 7 of
							// appointmentDate; if the rest is not a number, NumberFormatException
							// is ignored and that event is added to neither list, so it disappears
							// from the rewritten cache.
							long val = Long.parseLong(calendarEvents.get(a).appointmentDate
									.substring(6, calendarEvents.get(a).appointmentDate
											.length() - 7));

							// A match is deleted from the device calendar by event id through the
							// calendar provider and is not kept.
							if (val == appointmentTime) {
								if (session.isDebug())
									System.out
											.println("The event exist in calendar");
								try {
									// delete event
									long id = calendarEvents.get(a).eventId;
									Uri deleteUri = ContentUris
											.withAppendedId(
													Uri.parse("content://com.android.calendar/events"),
													id);
									getContentResolver().delete(
											deleteUri, null, null);

									if (session.isDebug())
										System.out.println("event deleted");
								} catch (Exception e) {
									messenger.title = "Error";
									messenger.message = "Could not find a valid calendar on your device.";
									messenger.showAlert(getApplicationContext());
								}
							} else {
								filteredEvents
										.add(new CalendarEvent(
												calendarEvents.get(a).date,
												calendarEvents.get(a).time,
												calendarEvents.get(a).appointmentDate,
												calendarEvents.get(a).eventId));
							}
						} catch (NumberFormatException e) {

						}
					}

					// After this both fields point to the same list; the restart right below gives
					// a fresh instance with new lists.
					calendarEvents.clear();
					calendarEvents = filteredEvents;
					saveCachedEvents();

					// Restarting with the same intent reloads the appointment list without the
					// cancelled item.
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onClick(View v) {

		// ACTION_DIAL only opens the dialer with the fixed number filled in; any other clicked
		// view, such as the menu arrow, goes back to the menu.
		if (v.getId() == R.id.button_callus) {
			// make a phone call
			String phoneNumber = "15555550100";
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(callIntent);
		}

		else
			previousPage(v);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appointment, menu);
		return true;
	}

	/**
	 * Saves the cached events before leaving, so the file matches calendarEvents; the activity
	 * finishes and the menu starts.
	 */
	public void previousPage(View view) {

		saveCachedEvents();

		Intent mainIntent = new Intent(this, MenuActivity.class);
		this.finish();
		this.startActivity(mainIntent);

	}

	// show no location dialog
	public void showNoLocationDialog(
			Context context) {
		// Shown when the cached location list is empty; its OK button is handled by
		// PreviousPageClickListener.
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("No location");

		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("No location was found");

		Button yesButton = (Button) dialog.findViewById(R.id.positiveButton);
		yesButton.setText("OK");

		yesButton.setOnClickListener(new PreviousPageClickListener(
						this, dialog));

		dialog.show();
	}

	// showConfirmDialog
	public void showConfirmDialog(Context context,
			String message) {
		final Dialog dialog = new Dialog(context);
		// requestWindowFeature must come before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_window);

		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText(message);

		Button yesButton = (Button) dialog.findViewById(R.id.positiveButton);
		yesButton.setText("YES");
		// YES is handled by ConfirmClickListener with this activity and dialog.
		yesButton.setOnClickListener(new ConfirmClickListener(this, dialog));

		Button noBt = (Button) dialog.findViewById(R.id.negativeButton);
		noBt.setText("NO");
		noBt.setOnClickListener(new DismissClickListener(this, dialog));
		dialog.show();
	}

	/**
	 * Reads the event list from the KEYevents file and keeps only events whose date and time are
	 * after the current minute. The now value is cut to the minute by the format/parse round trip,
	 * so an event at the current minute is dropped. A missing file skips the clear and keeps the
	 * old list; an unparseable event stops the loop and keeps the events added so far.
	 */
	@SuppressLint("SimpleDateFormat")
	public void loadCachedEvents() {

		try {
			if (session.isDebug())
				System.out.println(" retreive cache events");
			FileInputStream fis = openFileInput("KEYevents");
			ObjectInputStream ois = new ObjectInputStream(fis);
			List<CalendarEvent> items = (List<CalendarEvent>) ois.readObject();

			calendarEvents.clear();
			if (items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {

					Date now = Calendar.getInstance().getTime();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					now = dateFormat.parse(dateFormat.format(now));
					Date eventDate = dateFormat.parse(items.get(i).date + " "
							+ items.get(i).time);
					if (eventDate.compareTo(now) > 0) {
						System.out.println("event after");
						calendarEvents.add(new CalendarEvent(items.get(i).date,
								items.get(i).time, items.get(i).appointmentDate, items.get(i).eventId));
					}
				}
			}
		} catch (IOException ex) {
			if (session.isDebug())
				ex.printStackTrace();
		} catch (ClassNotFoundException c) {
			if (session.isDebug())
				c.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Despite its name it loads the cached location list from the KEY file, copying each entry
	 * into a new Location2, then requests appointments; an empty list shows the no-location
	 * dialog, and a missing file loads and requests nothing.
	 */
	public void loadCachedAppointments() {

		try {
			if (session.isDebug())
				System.out.println(" retreive cache");
			FileInputStream fis = openFileInput("KEY");
			ObjectInputStream ois = new ObjectInputStream(fis);
			List<Location2> items = (List<Location2>) ois.readObject();

			locations.clear();
			if (items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					locations.add(new Location2(items.get(i).street, items.get(i).id,
							items.get(i).country, items.get(i).state, items.get(i).city,
							items.get(i).businessName, items.get(i).phone, items.get(i).distance));
				}
				locationsLoaded = true;
				fetchAppointments();

			} else {
				showNoLocationDialog(
						AppointmentActivity.this);
			}
		} catch (IOException ex) {
			if (session.isDebug())
				ex.printStackTrace();
		} catch (ClassNotFoundException c) {
			if (session.isDebug())
				c.printStackTrace();
		}

	}

	/**
	 * Writes calendarEvents to KEYevents through AppUtils.saveObject; a write failure is only
	 * logged.
	 */
	public void saveCachedEvents() {
		try {
			if (session.isDebug())
				System.out.println(" save cache events");
			AppUtils.saveObject(AppointmentActivity.this, "KEYevents",
					calendarEvents);
		} catch (IOException e) {
			if (session.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Unregisters both receivers registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		// UnRegister broadcast receiver
		unregisterReceiver(this.tokenReceiver);
		this.unregisterReceiver(this.messageReceiver);

		super.onDestroy();
	}

	/**
	 * Clearing the bundle after the superclass fills it means nothing is restored, so a recreated
	 * activity always starts from onCreate's fresh load.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// call the superclass method first
		super.onSaveInstanceState(savedInstanceState);

		// discard the saved state
		savedInstanceState.clear();
	}

	/**
	 * Leaving is only possible through the menu arrow, which also saves cached events.
	 */
	@Override
	public void onBackPressed() {
		// Back button is disabled
	}

	/**
	 * Forwards the result to the adapter only when the first permission was granted; the adapter
	 * must exist by then.
	 */
	@Override
	public void onRequestPermissionsResult(int requestId,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestId, permissions, grantResults);
		if (grantResults.length> 0){
			if(grantResults[0] 
					== PackageManager.PERMISSION_GRANTED){

				adapter.onRequestPermissionsResult(requestId, permissions,
						grantResults);

			}}
	}


	// showTimeoutDialog
	public void showTimeoutDialog() {
		// Shown for timeouts from either receiver; CANCEL only closes it and leaves the flags as
		// they are.
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle("Network error");

		dialog.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialog.findViewById(R.id.message1);
		text.setText("Request timeout");

		Button yesButton = (Button) dialog.findViewById(R.id.positiveButton);
		yesButton.setText("RETRY");
		yesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				// The retry repeats the first step not yet done: locations, then appointments,
				// then cancellation.
				if (!locationsLoaded) {
					fetchLocations();
				} else if (!appointmentsLoaded) {
					fetchAppointments();
				} else {
					confirmCancellation();
				}

			}
		});

		Button noBt = (Button) dialog.findViewById(R.id.negativeButton);
		noBt.setText("CANCEL");
		noBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
