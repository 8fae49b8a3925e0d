/*
 * Shows a list of business locations ordered by distance from the device, taking the list either
 * from the server through BookerRequests broadcasts or from a serialized cache file that is reused
 * for up to 24 hours. onCreate checks permissions and location providers, then calls
 * fetchLocations or checkCacheExpiry; once a list is in the locations field, startLocationUpdates
 * waits for one position fix. PrepareLocationsTask then geocodes the list, and onLocationsFound
 * runs SortLocationsTask to order rows and fill the ListView. The fields locations,
 * userCoordinates, sortedIndexes and distances are shared by index across these steps, and a
 * refreshed token loops back into fetchLocations.
 */
package com.application.primp.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.AppUtils;

import app.geocode.GeocodeCallback;
import app.geocode.Geocoder;
import app.location.Location2;
import app.location.LocationAdapter;
import app.location.LocationDialogConfirmListener;
import app.booker.request.BookerRequests;
import app.booker.response.LocationResponseParser;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the click handler for its three buttons and as the GeocodeCallback that receives
 * geocoded coordinates; all list and sorting state lives in public fields that the inner tasks and
 * receivers read and replace.
 */
public class LocationActivity extends Activity implements View.OnClickListener,
		GeocodeCallback {

	public BookerRequests locationRequest;
	public LocationListener locationListener;
	public LocationManager locationManager;
	public String accessToken;
	public AlertHelper dialogHelper;
	public ConnectionChecker connectivity;
	public ProgressDialog progressDialog;
	public SessionStore preferences;
	public Button nearbyButton, cachedButton;
	public ListView locationList;
	public Location userLocation;
	public Button callUsButton;
	public LocationAdapter locationAdapter;
	/**
	 * Working list from the server or the cache; its order is the fetch order, and sortedIndexes
	 * and distances refer to positions in it.
	 */
	public ArrayList<Location2> locations = new ArrayList<Location2>();
	/**
	 * Filled only when the cached-list button is pressed, so showing the cache never disturbs the
	 * working list or its sort state.
	 */
	public ArrayList<Location2> cachedLocations = new ArrayList<Location2>();
	public Boolean hasInternet = false;
	/**
	 * Coordinates matched by position to locations: the code sorts these and then uses the
	 * resulting indexes to pick entries from locations.
	 */
	public ArrayList<android.location.Location> userCoordinates = new ArrayList<android.location.Location>();
	/**
	 * sortedIndexes[i] is the position in locations of the i-th nearest entry, so {2, 0, 1} puts
	 * locations.get(2) first; PrepareLocationsTask resets it to nulls while sorting is pending.
	 */
	public Integer[] sortedIndexes;
	/**
	 * Distances indexed by original position in locations, not by sorted rank, which is why rows
	 * read distances[sortedIndexes[i]].
	 */
	public Long[] distances;

	/**
	 * Handles a new access token broadcast, persists it and retries the location fetch; a timeout
	 * broadcast opens the retry dialog instead.
	 */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			SharedPreferences messagePreferences = context
					.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = messagePreferences.edit();
			// Reads the debug flag straight from bloPreferences, where a missing key counts as
			// true.
			if (messagePreferences.getBoolean("isDebug", true))
				System.out.println("We received a token");

			String myToken;
			// A token extra takes precedence; the timeout extra is checked only when no token is
			// present.
			if (intent.getExtras().containsKey("access_token")) {
				Bundle b = intent.getExtras();
				myToken = b.getString("access_token");
				if (messagePreferences.getBoolean("isDebug", true))
					System.out.println("Our TOKEN received");

				// *******Save access_token In SharedPreferences *******
				prefsEditor.putString("access", myToken);
				// commit writes synchronously, so the token is on disk before fetchLocations runs
				// and asks SessionStore for it.
				prefsEditor.commit();

				// Re-runs the request that failed with an invalid token, closing the loop started
				// in messageReceiver.
				fetchLocations();
			} else {
				if (intent.getExtras().containsKey("timeout")) {
					if (messagePreferences.getBoolean("isDebug", true))
						System.out.println("timeout received");
					showTimeoutDialog();
				}
			}

		}
	};

	/**
	 * Receives server responses for the location request and chooses between showing the list,
	 * refreshing the token, showing an error or offering a retry.
	 */
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (preferences.isDebug())
				System.out.println("Location receiver : We received something");

			// A response carries the getLocationsPartial extra; without it, only a timeout extra
			// is acted on and anything else is ignored.
			if (intent.getExtras().containsKey("getLocationsPartial")) {
				LocationResponseParser parser = new LocationResponseParser();
				String responseString = intent.getExtras().getString(
						"getLocationsPartial");
				String result = parser.parseLocations(responseString);
				if (result == "ok") {
					locations.clear();
					// The field now points at the parser's list, so later saves and sorts use the
					// freshly parsed entries.
					locations = parser.locations;
					System.out.println("Results Api response ::::"
							+ locations);
					// Only a non-empty result updates the cache time and file; an empty one leaves
					// the old cache in place and shows the no-location dialog.
					if (locations.size() > 0) {
						// Recording the time here is what lets checkCacheExpiry reuse this
						// response for the next 24 hours.
						preferences.setLastUpdate(currentDateTime());
						saveLocations();
						// Sorting needs the device position, so showing the list waits for the
						// first location fix.
						startLocationUpdates();
					} else {
						showNoLocationDialog(LocationActivity.this);
					}
				} else {
					// An expired token is handled silently by requesting a new one; tokenReceiver
					// then stores it and calls fetchLocations again.
					if (parser.errorMessage.contains("invalid access token")) {
						try {
							dialogHelper.progressMessage = "Retrieving new access token...";
							locationRequest = new BookerRequests(
									dialogHelper.createProgressDialog());
							locationRequest.getToken();
						} catch (JSONException e) {
							Log.d("JSON EXCEPTION ::", ":: error Catch");
						}

					} else {
						// Any other error shows the parser's result text as the alert message.
						dialogHelper.title = "Error";
						dialogHelper.message = result;
						dialogHelper.showAlert(context);
					}
				}
			} else {
				// A timeout offers RETRY, which calls fetchLocations again.
				if (intent.getExtras().containsKey("timeout")) {
					if (preferences.isDebug())
						System.out.println("timeout received");
					showTimeoutDialog();
				}
			}

		}
	};

	/**
	 * Persists the working list under the name KEY; a failed write is only logged in debug mode,
	 * so the cache can lag behind the displayed list.
	 */
	private void saveLocations() {
		try {
			if (preferences.isDebug())
				System.out.println(" save cache");
			// loadSavedLocations reads the file of this same name, so the two must keep the same
			// key.
			AppUtils.saveObject(this, "KEY", locations);

		} catch (IOException e) {
			if (preferences.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Reads the list back from the private file KEY; index 1 shows it unsorted through
	 * cachedLocations, and any other value copies it into locations and starts location updates so
	 * it gets sorted by distance. A missing or unreadable file is caught and only logged in debug
	 * mode, so nothing is shown.
	 */
	@SuppressWarnings("unchecked")
	public void loadSavedLocations(int index) {
		try {
			if (preferences.isDebug())
				System.out.println(" retreive cache");
			FileInputStream fis = this.openFileInput("KEY");
			ObjectInputStream ois = new ObjectInputStream(fis);
			List<Location2> savedLocations = (List<Location2>) ois.readObject();
			// Each saved entry is copied field by field into a new Location2, so the list in use
			// is separate from the deserialized one.
			if (index == 1) {
				cachedLocations.clear();

				if (savedLocations.size() > 0) {
					for (Location2 l2 : savedLocations) {
						cachedLocations.add(new Location2(l2.street, l2.id, l2.country,
								l2.state, l2.city, l2.businessName, l2.phone, l2.distance));
					}

					if (index == 1) {
						locationAdapter = new LocationAdapter(this,
								cachedLocations);
						locationList.setAdapter(locationAdapter);
					} else {
						startLocationUpdates();
					}

				} else {
					// showNoLocationDialog builds its own text, so these dialogHelper fields stay
					// set for the next showAlert call.
					dialogHelper.title = "Error";
					dialogHelper.message = "There are no saved locations.";
					showNoLocationDialog(this);

				}

			} else {
				// Replaces the working list, so any earlier sortedIndexes or distances no longer
				// match until the next sort completes.
				locations.clear();

				if (savedLocations.size() > 0) {
					for (Location2 l : savedLocations) {
						locations.add(new Location2(l.street, l.id, l.country, l.state, l.city,
								l.businessName, l.phone, l.distance));
					}
					// This path is taken from checkCacheExpiry when the cache is still fresh; the
					// list appears only after a location fix and sorting.
					startLocationUpdates();
				} else {
					dialogHelper.title = "Error";
					dialogHelper.message = "There are no saved locations.";
					showNoLocationDialog(this);

				}
			}

		} catch (IOException e) {

			if (preferences.isDebug())
				e.printStackTrace();

		} catch (ClassNotFoundException e) {
			if (preferences.isDebug())
				e.printStackTrace();

		}
	}

	/**
	 * Requests up to 1000 locations with the stored token; the answer arrives later as a broadcast
	 * handled by messageReceiver, not as a return value.
	 */
	public void fetchLocations() {

		connectivity = new ConnectionChecker(getApplicationContext());
		hasInternet = connectivity.isConnected();
		// Without a connection nothing is requested and only an alert is shown, so no cached list
		// is loaded as a fallback.
		if (hasInternet == true) {
			accessToken = preferences.getAccessToken();
			System.out.println("accessToken loaded");
			try {
				dialogHelper.progressMessage = "Retrieving locations...";
				locationRequest = new BookerRequests(dialogHelper
						.createProgressDialog());
				// Send failures raised as JSONException show a server alert; timeouts and API
				// errors come back through the broadcast instead.
				locationRequest.getLocationsPartial(accessToken, 1000);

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

	/**
	 * Registers one listener with every enabled provider and shows a progress dialog that stays
	 * open until SortLocationsTask dismisses it. Requires connectivity to be set, which onCreate
	 * and fetchLocations do.
	 */
	public void startLocationUpdates() {

		// Drops any listener left from an earlier call so two listeners never feed the pipeline at
		// once.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				if (preferences.isDebug())
					System.out.println("Change detected");
				if (location != null) {
					double currentLatitude = location.getLatitude();
					double currentLongitude = location.getLongitude();
					String coordinates = String.valueOf(currentLatitude) + " "
							+ String.valueOf(currentLongitude);
					if (preferences.isDebug())
						System.out.println(coordinates);
					// Replaces the placeholder Location made in onCreate, so sorting uses the real
					// fix.
					userLocation = location;

					// Remove the listener you previously added
					if (locationManager != null) {
						// Setting the manager to null after removing updates makes a second
						// provider's fix, if one is already queued, skip this block, so one fix
						// starts one geocode and sort.
						locationManager.removeUpdates(locationListener);
						locationManager = null;
					}
					// Geocoding starts only after a position exists, since sorting needs both.
					new PrepareLocationsTask().execute();

				}
			}

			// Only shows an alert; updates from the other provider, if registered, keep running.
			@Override
			public void onProviderDisabled(String provider) {
				dialogHelper.title = "Error";
				dialogHelper.message = "You must allow application to access your GPS data in order to get nearest locations.";
				dialogHelper.showAlert(LocationActivity.this);
				
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		// Replaces the manager nulled by a previous fix so the new listener can be registered.
		locationManager = (LocationManager) getApplication().getSystemService(
				Context.LOCATION_SERVICE);

		// Only used for the debug print: GPS alone gives "GPS", both give "GPS + GSM", network
		// alone gives " + GSM".
		String enabledMethodName = "";
		if (connectivity.isGpsEnabled()) {
			if (preferences.isDebug())
				System.out.println("GPS Localisation online.");
			enabledMethodName = "GPS";
			// Minimum interval 350 ms and minimum distance 0, so any movement or a fresh reading
			// can trigger the listener.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 350, 0, locationListener);
		}

		if (connectivity.isNetworkEnabled()) {
			if (preferences.isDebug())
				System.out.println("GSM Localisation online");
			enabledMethodName += " + GSM";
			// Network fixes are requested at a minimum of 2000 ms apart, also with no minimum
			// distance.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 2000, 0, locationListener);
		}
		System.out.println(enabledMethodName);

		// With no provider the progress dialog is never created, so the user sees only this alert
		// and the list stays empty.
		if (connectivity.isNetworkEnabled() == false
				&& connectivity.isGpsEnabled() == false) {
			
			dialogHelper.title = "Error";
			dialogHelper.message = "We are unable to grab your location because you have no GPS or GSM connectivity.";
			dialogHelper.showAlert(LocationActivity.this);
			
		} else {
			// The new dialog replaces the field, so SortLocationsTask dismisses this one rather
			// than the placeholder from onCreate.
			dialogHelper.progressMessage = "The application will find the nearest locations according to your GPS position.";
			progressDialog = dialogHelper.createProgressDialog();
			progressDialog.show();
		}

	}

	/**
	 * Sets up views, receivers and helpers, then starts loading only when location permission is
	 * granted and a provider is on; otherwise it waits for the permission callback or shows the
	 * settings dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lifts thread-policy checks for the main thread, where onClick and the tasks'
		// onPostExecute call Geocoder.geocodeAll and the cache is read from disk.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		connectivity = new ConnectionChecker(getApplicationContext());
		// Both receivers require the sender to hold AppUtils.RECEIVER_PERMISSION; they are
		// registered before any early return so onDestroy can always unregister them.
		registerReceiver(tokenReceiver, new IntentFilter(
				"com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
		registerReceiver(messageReceiver, new IntentFilter(
				"com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);
		nearbyButton = (Button) findViewById(R.id.button1_location);
		nearbyButton.setOnClickListener(this);
		cachedButton = (Button) findViewById(R.id.button2_location);
		cachedButton.setOnClickListener(this);
		callUsButton = (Button) findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/LANENAR.ttf");
		callUsButton.setTypeface(tf);
		locationList = (ListView) findViewById(R.id.location_list);
		dialogHelper = new AlertHelper(this);
		// dialogHelper must exist first because BookerRequests is given its progress dialog.
		locationRequest = new BookerRequests(dialogHelper.createProgressDialog());
		
		progressDialog = new ProgressDialog(this);
		// Must be set before fetchLocations or checkCacheExpiry, which both read it.
		preferences = new SessionStore(getApplicationContext());
		accessToken = null;

		// ok so we need to check the cache :
		
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Fine and coarse location are each checked; only the ones not yet granted are
			// requested.
			String[] permissions = { android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION };
			ArrayList<String> permissionsToRequest = new ArrayList<String>();
		
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				
				if (ContextCompat.checkSelfPermission(LocationActivity.this,
						permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsToRequest.add(permission);
					
				} 
			}
			// The request code 3326 is matched in onRequestPermissionsResult, which resumes
			// loading after the user answers.
			if (!permissionsToRequest.isEmpty()) {
				ActivityCompat.requestPermissions(LocationActivity.this, permissionsToRequest
						.toArray(new String[permissionsToRequest.size()]), 3326);
				// Returning here stops onCreate from reaching the settings dialog while the
				// permission prompt is open.
				return;
			} else{
				if (isLocationProviderEnabled()) {
					// start location fetching
					userLocation = new Location("userCoord");
					// A missing last-update time means no successful fetch was recorded, so the
					// server is used; otherwise the cache age decides.
					if (preferences.getLastUpdate() == null) {
						fetchLocations();
					} else {
						checkCacheExpiry();

					}
					return;
				}			
			}
		} else {
			if (isLocationProviderEnabled()) {
				// start location fetching
				userLocation = new Location("userCoord");
				if (preferences.getLastUpdate() == null) {
					fetchLocations();
				} else {
					checkCacheExpiry();

				}
				return;
			}
		}
		// Reached only when permissions are granted but neither GPS nor network location is
		// enabled.
		showGpsSettingsDialog();
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		return true;
	}

	/**
	 * Stops location updates and unregisters both receivers so no callback reaches a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		unregisterReceiver(tokenReceiver);
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/**
	 * Resumes the start-up path after the permission prompt; only the first result decides, and a
	 * denial closes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 3326: {
			// On grant, loading starts without re-checking whether a provider is enabled;
			// startLocationUpdates later shows its own alert if none is.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				userLocation = new Location("userCoord");
				if (preferences.getLastUpdate() == null) {
					fetchLocations();
				} else {
					checkCacheExpiry();

				}
			} else {
				Toast.makeText(this,
						"Permission Denied, You cannot access location data.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}

		}

	}

	/**
	 * Finishes this screen before starting MenuActivity, so returning from the menu does not land
	 * here again.
	 */
	public void previousPage(View view) {
		Intent menuIntent = new Intent(this, MenuActivity.class);
		finish();
		startActivity(menuIntent);
	}

	/**
	 * Turns geocoded coordinates and the device position into a display order and distances, then
	 * fills the list and closes the progress dialog.
	 */
	public class SortLocationsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		public Void doInBackground(Void... arg0) {
			
			// Coordinates from onLocationsFound are reused; an empty list triggers a synchronous
			// geocode first.
			if (userCoordinates.size() > 0) {
				sortedIndexes = AppUtils.sortByDistance(userLocation, userCoordinates);
				distances = AppUtils.computeDistancesMiles(userLocation, userCoordinates);
			} else {
				userCoordinates = Geocoder.geocodeAll(locations);
				sortedIndexes = AppUtils.sortByDistance(userLocation, userCoordinates);
				distances = AppUtils.computeDistancesMiles(userLocation, userCoordinates);

			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			ArrayList<Location2> newListItems = new ArrayList<Location2>();

			System.out.println("Post execute ::::" + sortedIndexes
					+ ":::Results:::" + locations.size());
			// A length mismatch means locations changed after sorting began, so the order is
			// recomputed on the main thread from the current list.
			if (sortedIndexes.length == locations.size()) {

				for (int i = 0; i < locations.size(); i++) {

					newListItems.add(new Location2(
							locations.get(sortedIndexes[i]).street, locations.get(
									sortedIndexes[i]).id, locations.get(
									sortedIndexes[i]).country, locations.get(
									sortedIndexes[i]).state, locations.get(
									sortedIndexes[i]).city, locations.get(
									sortedIndexes[i]).businessName, locations.get(
									sortedIndexes[i]).phone,
							distances[sortedIndexes[i]]));
				}
			} else {

				userCoordinates = Geocoder.geocodeAll(locations);

				System.out.println("Our Location ==>" + userLocation);

				// This local array shadows the field, so the field keeps its old value and a later
				// onClick still takes the length-mismatch path.
				Integer[] sortedIndexes = AppUtils.sortByDistance(userLocation,
						userCoordinates);
				distances = AppUtils.computeDistancesMiles(userLocation, userCoordinates);

				for (int i = 0; i < sortedIndexes.length; i++) {

					newListItems.add(new Location2(
							locations.get(sortedIndexes[i]).street, locations.get(
									sortedIndexes[i]).id, locations.get(
									sortedIndexes[i]).country, locations.get(
									sortedIndexes[i]).state, locations.get(
									sortedIndexes[i]).city, locations.get(
									sortedIndexes[i]).businessName, locations.get(
									sortedIndexes[i]).phone, distances[sortedIndexes[i]]));
				}
			}

			// Rows are copies built in sorted order with their distances; locations itself stays
			// in fetch order.
			locationAdapter = new LocationAdapter(LocationActivity.this,
					newListItems);
			locationList.setAdapter(locationAdapter);
			// Closes the dialog shown by startLocationUpdates, ending the wait the user sees.
			progressDialog.dismiss();
		}

	}

	/**
	 * Marks sorting as pending, geocodes the working list in the background, then starts the
	 * Geocoder with this activity as its callback.
	 */
	public class PrepareLocationsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Arrays of nulls sized to the list tell onClick that no order exists yet.
			sortedIndexes = new Integer[locations.size()];
			distances = new Long[locations.size()];

		}

		@Override
		public Void doInBackground(Void... arg0) {
			// This synchronous result fills userCoordinates, which onLocationsFound later
			// replaces.
			userCoordinates = Geocoder.geocodeAll(locations);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			Geocoder geo = new Geocoder();
			geo.listener = LocationActivity.this;
			// The activity is the GeocodeCallback, whose onLocationsFound starts
			// SortLocationsTask.
			geo.startGeocoding(locations);

		}
	}

	/**
	 * Handles the nearby, cached and call buttons; the first two also swap colors to mark which
	 * list is showing.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button1_location:
			((Button) findViewById(R.id.button1_location))
					.setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button1_location))
					.setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location))
					.setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location))
					.setTextColor(Color.parseColor("#66CDCC"));
			// With no list yet, a location fix is requested, which geocodes and sorts whatever
			// locations holds.
			if (locations.size() <= 0) {
				startLocationUpdates();
			// before the distance task has finished there is no order yet, and its result shows it
			} else if (sortedIndexes != null && !Arrays.asList(sortedIndexes).contains(null)) {

				// Rebuilds the sorted rows from current state instead of reusing the adapter,
				// since the cached button may have replaced it.
				ArrayList<Location2> newListItems = new ArrayList<Location2>();

				// Matching lengths mean sortedIndexes still describes the current locations, so it
				// is reused without geocoding again.
				if (sortedIndexes.length == locations.size()) {

					for (int i = 0; i < locations.size(); i++) {

						newListItems.add(new Location2(
								locations.get(sortedIndexes[i]).street, locations
										.get(sortedIndexes[i]).id, locations
										.get(sortedIndexes[i]).country, locations
										.get(sortedIndexes[i]).state, locations
										.get(sortedIndexes[i]).city, locations
										.get(sortedIndexes[i]).businessName, locations
										.get(sortedIndexes[i]).phone,
								distances[sortedIndexes[i]]));
					}
				} else {

					System.out.println("Location Coordinates :::::"
							+ locations);
					// Recomputes geocoding and order on the main thread when the list has changed
					// since the last sort.
					userCoordinates = Geocoder.geocodeAll(locations);

					System.out.println("Our Location ==>" + userLocation);

					// Local array shadowing the field, as in SortLocationsTask, so the stored
					// order is not updated here.
					Integer[] sortedIndexes = AppUtils.sortByDistance(userLocation,
							userCoordinates);
					distances = AppUtils.computeDistancesMiles(userLocation, userCoordinates);

					for (int i = 0; i < sortedIndexes.length; i++) {

						newListItems.add(new Location2(
								locations.get(sortedIndexes[i]).street, locations
										.get(sortedIndexes[i]).id, locations
										.get(sortedIndexes[i]).country, locations
										.get(sortedIndexes[i]).state, locations
										.get(sortedIndexes[i]).city, locations
										.get(sortedIndexes[i]).businessName, locations
										.get(sortedIndexes[i]).phone,
								distances[sortedIndexes[i]]));
					}

				}
				// Shows sorted rows but leaves the progress dialog alone, as none is opened on
				// this path.
				locationAdapter = new LocationAdapter(this, newListItems);
				locationList.setAdapter(locationAdapter);
			}

			break;
		case R.id.button2_location:
			((Button) findViewById(R.id.button2_location))
					.setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button2_location))
					.setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location))
					.setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location))
					.setTextColor(Color.parseColor("#66CDCC"));
			// Index 1 shows the cache as stored, unsorted and without touching locations.
			loadSavedLocations(1);
			break;
		case R.id.button_callus:

			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);

			callIntent.setData(Uri.parse("tel:18005550100"));
			startActivity(callIntent);
			break;
		}

	}

	/**
	 * Geocoder callback: the parameter shadows the locations field and holds coordinates, which
	 * are copied into the shared list before sorting.
	 */
	@Override
	public void onLocationsFound(ArrayList<android.location.Location> locations) {
		// Clearing and refilling keeps the same list object instead of replacing the field.
		userCoordinates.clear();
		userCoordinates.addAll(locations);
		new SortLocationsTask().execute();

	}

	/**
	 * True when GPS or network location is enabled; a failing provider check counts as disabled.
	 */
	public final boolean isLocationProviderEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (gps_enabled || network_enabled)
			return true;
		else
			return false;

	}

	/**
	 * Refetches when the cache is more than 24 hours old, otherwise restores it; an unparseable
	 * time string stops here with no list loaded.
	 */
	@SuppressLint("SimpleDateFormat")
	public void checkCacheExpiry() {
		// Same field order as currentDateTime writes; the unpadded numbers there still parse
		// because each field is bounded by a separator.
		SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

		String now = currentDateTime();
		Date currentDate;
		try {
			currentDate = myFormat.parse(now);
			Date lastUpdate = myFormat.parse(preferences
					.getLastUpdate());
			// Whole hours, truncated: a gap of 25 h 30 min is 91,800,000 ms / 3,600,000 = 25,
			// which refetches, while 24 h 59 min gives 24 and keeps the cache.
			int hours_between_dates = (int) ((currentDate.getTime() - lastUpdate
					.getTime()) / (3600 * 1000));
			if (preferences.isDebug())
				System.out.println("hours between saved data "
						+ hours_between_dates);
			if (hours_between_dates > 24) {
				fetchLocations();
			} else {
				loadSavedLocations(2);
			}

		} catch (ParseException e) {
			if (preferences.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Local time to the minute, in month/day/year hour:minute order, used both to stamp the cache
	 * and to measure its age.
	 */
	public String currentDateTime() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		month += 1; // 0-indexed
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		// Fields are not zero-padded, so month 3, day 7, 9:05 prints as 3/7/ then the year, then
		// 9:5.
		return String.valueOf(month) + "/" + String.valueOf(day) + "/"
				+ String.valueOf(year) + " " + String.valueOf(hour) + ":"
				+ String.valueOf(minutes);
	}

	/**
	 * Builds a modal dialog from custom_dialog; what OK does is left to
	 * LocationDialogConfirmListener, which gets this activity and the dialog.
	 */
	public void showNoLocationDialog(final Context activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("No location");
		// Touching outside does not close it, so the user must press OK.
		dialog.setCanceledOnTouchOutside(false);
		TextView descriptionTextView = (TextView) dialog
				.findViewById(R.id.message1);
		descriptionTextView.setText("No location was found");
		Button okButton = (Button) dialog.findViewById(R.id.positiveButton);
		okButton.setText("OK");

		okButton.setOnClickListener(new LocationDialogConfirmListener(this,
				dialog));
		dialog.show();
	}

	/**
	 * Offers RETRY, which closes the dialog and runs fetchLocations again, and CANCEL, which only
	 * closes it.
	 */
	public void showTimeoutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.custom_window);
		dialog.setTitle("Network error");
		dialog.setCanceledOnTouchOutside(false);
		TextView descriptionTextView = (TextView) dialog
				.findViewById(R.id.message1);
		descriptionTextView.setText("Request timeout");
		Button retryButton = (Button) dialog.findViewById(R.id.positiveButton);
		retryButton.setText("RETRY");

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				fetchLocations();

			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.negativeButton);
		cancelButton.setText("CANCEL");
		// Cancel leaves the screen with whatever list it already shows.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The empty override consumes the back key, so this screen neither closes nor navigates on
	 * back.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Shown when no location provider is enabled; the positive button opens the system location
	 * settings and Cancel does nothing.
	 */
	public final void showGpsSettingsDialog() {
		final AlertDialog.Builder gps = new AlertDialog.Builder(this);
		gps.setMessage("GPS Services disable in setting.");
		gps.setPositiveButton("Open Location settings",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
		gps.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		gps.show();
	}

}
