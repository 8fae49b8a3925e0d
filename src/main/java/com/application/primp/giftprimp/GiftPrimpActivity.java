/*
 * Shows gift card locations ordered by distance from the device's current position. The data comes
 * from two network requests whose replies arrive as broadcasts. An account request fills
 * accountNames, a partial request fills locations, and a token request reruns whichever of the two
 * is still outstanding. A successful partial reply is timestamped and written to a private file,
 * and that file is reused instead of refetching while it is no more than 24 whole hours old. Each
 * list then waits for a position fix, is geocoded through the GeocodeCallback, and is sorted by
 * NearestLocationTask before it reaches the adapter, with accountNames looked up by the same
 * original indexes as locations.
 */
package com.application.primp.giftprimp;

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

import app.geocode.GeocodeCallback;
import app.geocode.Geocoder;
import app.location.Location2;
import app.storage.AppUtils;
import app.booker.request.BookerRequests;
import app.booker.response.LocationResponseParser;
import app.ui.DismissClickListener;
import com.common.app.ui.GiftLocationAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftPrimpActivity extends Activity implements View.OnClickListener, GeocodeCallback {
	
	public TextView headerText;
	public Button locationButton1;
	public Button locationButton2;
	public Button callUsButton;
	public ListView locationList;
	public GiftLocationAdapter adapter;
	public ProgressDialog progressDialog;
	
	//service variables
	public BookerRequests locationRequest;
	public ConnectionChecker connectionChecker;
	public String accessToken;
	public Boolean hasInternet = false;
	
	//GPS service variables
	public LocationManager locationManager;
	public LocationListener locationListener;
	public Location userLocation;
	/**
	 * Geocoded positions; sortByDistance's indexes are used to index locations, so this list is
	 * expected to line up with locations index for index. onLocationsFound refills it in place
	 * rather than replacing it.
	 */
	public ArrayList<Location> coordinates = new ArrayList<Location>();
	/**
	 * Account names from the account reply, appended in reply order; the display code looks names
	 * up by location index, so it relies on this list lining up with locations.
	 */
	public ArrayList<String> accountNames = new ArrayList<String>();
	/**
	 * Location indexes in display order. LocationSortTask allocates this array full of nulls,
	 * which onClick reads as an unfinished sort, and NearestLocationTask then replaces it.
	 */
	public Integer[] nearestIndexes;
	/**
	 * Distance of each location in miles, indexed by the location's original position rather than
	 * by its display position.
	 */
	public Long[] distances;
	
	/**
	 * Locations from the partial reply or the cache file; their order here is the original index
	 * space that nearestIndexes and distances refer to.
	 */
	public ArrayList<Location2> locations = new ArrayList<Location2>();
	/**
	 * Copy of the cached list shown by the second button, kept apart from locations.
	 */
	public ArrayList<Location2> cachedLocations = new ArrayList<Location2>();
	public AlertHelper dialogs;
	/**
	 * Read by the token and retry handlers to decide whether the partial request still needs
	 * rerunning.
	 */
	public Boolean locationsLoaded = false;
	/**
	 * Set once an error-free account reply has been processed; the token and retry handlers use it
	 * to choose which request to rerun.
	 */
	public Boolean accountsLoaded = false;
	public SessionStore prefs;
	
	/**
	 * Receives the TOKEN broadcast registered in onCreate. A fresh token is saved and then the
	 * first unfinished request is rerun, accounts first, while a timeout extra opens the retry
	 * dialog instead.
	 */
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			SharedPreferences pref = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = pref.edit();
			// Debug logging defaults to on when the flag is absent.
			boolean isDebug = pref.getBoolean("isDebug", true);
			
			if (isDebug) System.out.println("We received a token");
			
			// getExtras() is dereferenced directly, so every broadcast on this action is expected
			// to carry extras.
			if (intent.getExtras().containsKey("access_token")) {
				String token = intent.getExtras().getString("access_token");
				if (isDebug) System.out.println("Our TOKEN received");
				
				// commit() writes synchronously, so the token is stored before the request below
				// is issued.
				editor.putString("access",token);
	        	editor.commit();
				
				if(!accountsLoaded) {
					requestLocations();
				} else if (!locationsLoaded) {
					requestPartialLocations();
				}
			} else if (intent.getExtras().containsKey("timeout")) {
				if (isDebug) System.out.println("timeout received");
				showTimeoutDialog();
			}
		}
		
	};
	
	/**
	 * Receives the MESSAGE broadcasts carrying replies to the partial and account requests, told
	 * apart by which extra is present; only the first matching extra is handled.
	 */
	public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (prefs.isDebug()) System.out.println("Location receiver : We received something");
			
			if (intent.getExtras().containsKey("getLocationsPartial")) {
				
				LocationResponseParser locationParser = new LocationResponseParser();
				String responseString = intent.getExtras().getString("getLocationsPartial");
				String parseResults = locationParser.parseLocations(responseString);
				
				if (parseResults != "ok") {
					
					// An expired token is handled by fetching a new one; the TOKEN broadcast then
					// reruns the outstanding request.
					if (locationParser.errorMessage.contains("invalid access token")) {
						
						try {
							
							dialogs.progressMessage = "Retrieving new access token...";
							locationRequest = new BookerRequests(dialogs.createProgressDialog());
							locationRequest.getToken();
						} catch (JSONException e) {
						Log.d("JSON EXCEPTION ::", ":: error Catch");
						}
						
					} else {
						dialogs.title = "Error";
			    		dialogs.message = parseResults;
			    		dialogs.showAlert(context);
					}
				} else {
					
					// The field now points at the parser's list, so later indexes refer to this
					// reply's order.
					locations.clear();
					locations = locationParser.locations;
					// A non-empty reply is timestamped for checkCacheAge, written to the cache
					// file, and then waits for a position fix before it can be sorted.
					if (locations.size() > 0) {
						
						prefs.setLastUpdate(currentDateTime());
						saveCachedLocations();
						startLocationUpdates();
					} else {
						
						showNoLocationDialog(GiftPrimpActivity.this);
					}
				}
			}  else if (intent.getExtras().containsKey("getLocationsAccount")) {
				
				if (prefs.isDebug())  System.out.println("getLocationsAccount");
				
				String responseString = intent.getExtras().getString("getLocationsAccount");
				JSONObject json = null;
				// A null or empty reply leaves json null, and the reply is then ignored.
				if(responseString != null && !responseString.equals("")){
					json = AppUtils.parseJson(responseString);
				}

				if(json != null) {
					
					try {
						// ErrorMessage reading as the text null marks success; matches requires
						// the whole string to equal it.
						if (json.getString("ErrorMessage").matches("null")) {
					
							JSONArray accountList = json.getJSONArray("Results");

							// Each result contributes its AccountName in reply order.
							for (int i = 0; i < accountList.length(); i++) {
								accountNames.add(accountList.getJSONObject(i).getString("AccountName"));
							}
							
							accountsLoaded = true;
							
							// With accounts in place, the same cache-or-fetch choice as onCreate
							// is made.
							if (prefs.getLastUpdate() == null) {
								requestPartialLocations();
							} else {
								checkCacheAge();
							}
							
						} else if (json.getString("ErrorMessage").contains("invalid access token")) {
							
							// This branch reuses the existing locationRequest, which onCreate
							// creates before it can return early, so the field is set here.
							dialogs.progressMessage = "Retrieving new access token...";
							dialogs.createProgressDialog();
							locationRequest.getToken();
						} else {
							dialogs.title = "Error";
							// The error text comes from the first ArgumentErrors entry; a missing
							// array throws JSONException, which is caught below.
							dialogs.message = json.getJSONArray("ArgumentErrors").getJSONObject(0).getString("ErrorMessage");
				    		dialogs.showAlert(context);
						}
					} catch (JSONException e) {
						if (prefs.isDebug()) e.printStackTrace();
					}
				}
			} else if (intent.getExtras().containsKey("timeout")) {
				System.out.println("timeout received");
				showTimeoutDialog();
			}
			
		} 
	
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Permits disk and network work on the main thread, such as the cache file read; this has
		// to run before any such call.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		// Setup connection and parsing
		connectionChecker = new ConnectionChecker(getApplicationContext());
		// Both receivers are registered before the permission check can return early, which keeps
		// onDestroy's unregister calls valid on every path.
		registerReceiver(tokenReceiver, new IntentFilter(
				"com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
		registerReceiver(locationReceiver, new IntentFilter(
				"com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);
		
		headerText = ((TextView) findViewById(R.id.textView1));
		headerText.setText("Select a location for your gift card");
		locationButton1 = ((Button) findViewById(R.id.button1_location));
		locationButton1.setOnClickListener(this);
		locationButton2 = ((Button) findViewById(R.id.button2_location));
		locationButton2.setOnClickListener(this);
		
		callUsButton = (Button) findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);
		Typeface callUsFont = Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf");
		callUsButton.setTypeface(callUsFont);
		locationList = ((ListView) findViewById(R.id.location_list));
		
		dialogs = new AlertHelper(this);
		progressDialog = new ProgressDialog(this);
		
		// Created up front so the account reply's token branch has a request object to call
		// getToken on.
		locationRequest = new BookerRequests(dialogs.createProgressDialog());
		
		prefs = new SessionStore(getApplicationContext());
		
		// Setup fields
		accessToken = null;
		userLocation = new Location("userCoord");
		
		// Runtime permission checks apply above API 15; older versions go straight to the provider
		// check.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		
			String [] permissions = {
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_COARSE_LOCATION
			};
			ArrayList<String> unGrantedPermission = new ArrayList<String>();
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(this, permission) !=
						PackageManager.PERMISSION_GRANTED) {
					unGrantedPermission.add(permission);
				}
			}
			
			if (!unGrantedPermission.isEmpty() ) {
				
				// Only the missing permissions are requested. Request code 3326 must match the one
				// onRequestPermissionsResult tests, which resumes startup.
				String[] array = unGrantedPermission.toArray(new String[unGrantedPermission
				                    .size()]);
				ActivityCompat.requestPermissions(this, array, 3326);
				// Returning here defers loading until the user answers the permission prompt.
				return;
				
			} else if ( isLocationEnabled() ) {
				
				userLocation = new Location("userCoord");
				
				// No stored timestamp means nothing was ever cached, so locations are fetched;
				// otherwise the cache age decides.
				if (prefs.getLastUpdate() == null) {
					requestPartialLocations();
				} else {
					checkCacheAge();
				}
				
			} else {
				
				showGpsDisabledDialog();
			}
			
		} else {
			
			if ( isLocationEnabled() ) {
				
				userLocation = new Location("userCoord");
				
				if (prefs.getLastUpdate() == null) {
					requestPartialLocations();
				} else {
					checkCacheAge();
				}
			} else {
				
				showGpsDisabledDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		case R.id.button1_location:
			((Button) findViewById(R.id.button1_location)).setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button1_location)).setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location)).setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location)).setTextColor(Color.parseColor("#66CDCC"));
			// With nothing loaded yet, a position fix is requested instead, and no list is shown
			// on this click.
			if (locations.size() <= 0) {
				startLocationUpdates();
				
			// before the distance task has finished there is no order yet, and its result shows it
			} else if (nearestIndexes != null && !Arrays.asList(nearestIndexes).contains(null)) {
				
				ArrayList<Location2> currentLocations = new ArrayList<Location2>();
				ArrayList<String> currentNames = new ArrayList<String>();
				
				// Normally the sort covered every location and its order is reused. A size
				// mismatch falls back to geocoding synchronously and sorting again here. Example:
				// with three locations and nearestIndexes [2,0,1], the first row is locations[2]
				// shown with distances[2].
				if (nearestIndexes.length == locations.size()) {
					
					for (int i = 0; i < locations.size(); i++) {
						currentLocations.add(new Location2(locations.get(nearestIndexes[i]).street, locations.get(nearestIndexes[i]).id, locations.get(nearestIndexes[i]).country, locations.get(nearestIndexes[i]).state, locations.get(nearestIndexes[i]).city, locations.get(nearestIndexes[i]).businessName, locations.get(nearestIndexes[i]).phone,distances[nearestIndexes[i]]));
						// Names are added only when accounts are loaded; otherwise the check below
						// requests accounts instead of showing the list.
						if (!accountNames.isEmpty()) currentNames.add(accountNames.get(nearestIndexes[i]));
					}
					
				} else {
					
					//Geocoding work here
					
					coordinates = Geocoder.geocodeAll(locations);
					
					System.out.println("Our Location ==>" + userLocation);
					Integer[] currentIndexes = AppUtils.sortByDistance(userLocation, coordinates);
					distances = AppUtils.computeDistancesMiles(userLocation, coordinates);
					
					for (int k = 0; k < currentIndexes.length; k++) {
						
						 currentLocations.add(new Location2(locations.get(currentIndexes[k]).street, locations.get(currentIndexes[k]).id, locations.get(currentIndexes[k]).country, locations.get(currentIndexes[k]).state, locations.get(currentIndexes[k]).city, locations.get(currentIndexes[k]).businessName, locations.get(currentIndexes[k]).phone,distances[currentIndexes[k]]));
					}
					
					for (int m = 0; m < locations.size(); m++) {
						
						 // This loop reads accountNames without a size check, so it needs at least
						 // as many names as there are locations.
						 currentNames.add(accountNames.get(currentIndexes[m]));
						 System.out.println("Account Name layout location ==>" + accountNames.get(currentIndexes[m]));
					}
				}
				
				if(accountNames.size() <= 0) {
					requestLocations();
				} else {
				
				adapter = new GiftLocationAdapter(this, currentLocations,currentNames);
				locationList.setAdapter(adapter);
				}
			}
			
			break;
		case R.id.button2_location:
			((Button) findViewById(R.id.button2_location)).setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button2_location)).setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location)).setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location)).setTextColor(Color.parseColor("#66CDCC"));
			// Shows the cached list as stored, in saved order with saved distances, without
			// re-sorting.
			loadCachedLocations(1);
			break;
		case R.id.button_callus:
			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call, so no call permission is needed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:18005550100"));
			startActivity(callIntent);
			break;
		default:
			break;
		}
	}

	public void previousPage(View v) {
    	// finish() only schedules the teardown, so starting the menu after it still works, and
    	// this activity is not left on the back stack.
    	Intent intent = new Intent(this, MenuActivity.class);
		finish();
		startActivity(intent);
	}
	
	/**
	 * First step after a position fix: it sizes the result arrays to the current locations, then
	 * starts geocoding on the UI thread, whose result comes back through onLocationsFound.
	 */
	public class LocationSortTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The fresh arrays hold nulls until NearestLocationTask replaces them, which is how
			// onClick detects an unfinished sort.
			nearestIndexes = new Integer[locations.size()];
			distances = new Long[locations.size()];
		}

		@Override
		public Void doInBackground(Void... params) {
			
			// No background work is done; the task only runs its two UI-thread hooks in order.
			return null;
		}
		
		@Override
		public void onPostExecute(Void results) {
			super.onPostExecute(results);
			
			Geocoder geocoder = new Geocoder();
			geocoder.listener = GiftPrimpActivity.this;
			geocoder.startGeocoding(locations);
		}
		
	}
	
	/**
	 * Second step: sorts in the background, builds the display list on the UI thread, and closes
	 * the progress dialog that startLocationUpdates opened.
	 */
	public class NearestLocationTask extends AsyncTask<Void, Void, Void> {

		ArrayList<Location2> currentLocations;
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			currentLocations = new ArrayList<Location2>();
		}

		@Override
		public Void doInBackground(Void... params) {
			
			// indexes of the locations ordered by distance, and the distance of each location
			nearestIndexes = AppUtils.sortByDistance(userLocation, coordinates);
		    distances = AppUtils.computeDistancesMiles(userLocation,coordinates);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The list built here is cleared before the adapter is set, so the rows that are shown
			// come from the re-sort below.
			if (nearestIndexes.length == locations.size()) {
				
				for (int i = 0; i < locations.size(); i++) {
					currentLocations.add(new Location2(locations.get(nearestIndexes[i]).street, locations.get(nearestIndexes[i]).id, locations.get(nearestIndexes[i]).country, locations.get(nearestIndexes[i]).state, locations.get(nearestIndexes[i]).city, locations.get(nearestIndexes[i]).businessName, locations.get(nearestIndexes[i]).phone,distances[nearestIndexes[i]]));
					System.out.println("Position and Result size equal =>");
				}
				
			} else {
				
				for (int k = 0; k < nearestIndexes.length; k++) {
					
					System.out.println("City ==>" + locations.get(nearestIndexes[k]).city + " :: Location ==>" + nearestIndexes[k]);
					System.out.println("Index Value results2==>" + k + " :: Position index value ==>"+ nearestIndexes[k]);
				}
			}
			
			// Without account names the rows cannot be labelled, so accounts are requested and
			// nothing is displayed yet.
			if(accountNames.size() <= 0) {
				requestLocations();
			} else {
			
			ArrayList<String> currentNames = new ArrayList<String>();
			// Positions are geocoded again synchronously and re-sorted, overwriting the distances
			// array from the background step.
			coordinates = Geocoder.geocodeAll(locations);
			currentLocations.clear();
			System.out.println("Our Location ==>" + userLocation + " :: Location Coordinate =>" + coordinates);
			Integer[] currentIndexes = AppUtils.sortByDistance(userLocation, coordinates);
			distances = AppUtils.computeDistancesMiles(userLocation, coordinates);
			
			for (int k = 0; k < currentIndexes.length; k++) {
				
				System.out.println("City ==>" + locations.get(currentIndexes[k]).city + " :: Location ==>" + currentIndexes[k]);
				currentLocations.add(new Location2(locations.get(currentIndexes[k]).street, locations.get(currentIndexes[k]).id, locations.get(currentIndexes[k]).country, locations.get(currentIndexes[k]).state, locations.get(currentIndexes[k]).city, locations.get(currentIndexes[k]).businessName, locations.get(currentIndexes[k]).phone,distances[currentIndexes[k]]));
				System.out.println("Address Location Id ==>" + locations.get(currentIndexes[k]).id + " :: Address City ==>" + locations.get(currentIndexes[k]).city + " :: Address Name ==>" + locations.get(currentIndexes[k]).businessName);
				System.out.println("Index Value results2==>" + k + " :: Position index value ==>" + currentIndexes[k]);
			}
			
			for (int m = 0; m < locations.size(); m++) {
				
				// Each name is taken from the same original index as its location, which keeps
				// rows and names aligned.
				currentNames.add(accountNames.get(currentIndexes[m]));
				System.out.println("Account Name layout location ==>" + currentIndexes[m]);
			}
			
			System.out.println("Gift primp adapter call 5555 ==>");
			adapter = new GiftLocationAdapter(GiftPrimpActivity.this, currentLocations, currentNames);
			locationList.setAdapter(adapter);
			}
			// Dismissed on both branches, including while accounts are still being requested.
			progressDialog.dismiss();
		}

	}

	/**
	 * Geocoder callback: copies the positions into the existing list, keeping the same list
	 * object, then starts the sort task.
	 */
	@Override
	public void onLocationsFound(ArrayList<Location> coordinatesResult) {
		
		coordinates.clear();
		coordinates.addAll(coordinatesResult);
		NearestLocationTask getNearestLocation = new NearestLocationTask();
		getNearestLocation.execute();
	}
	
	/**
	 * Writes locations under the name KEY, the same name loadCachedLocations opens; write failures
	 * are only printed.
	 */
	private void saveCachedLocations() {
		
		try {
			if (prefs.isDebug()) System.out.println(" save cache");
			AppUtils.saveObject(this, "KEY", locations);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadCachedLocations(int condition) {
		
		try {
			if (prefs.isDebug()) System.out.println(" retreive cache");

			FileInputStream fis = openFileInput("KEY");
			ObjectInputStream ois = new ObjectInputStream(fis);
			// The cast assumes the file holds a list of Location2, which is what
			// saveCachedLocations writes.
			List<Location2> cached = (List<Location2>) ois.readObject();

			if (condition == 1) {

				cachedLocations.clear();

				if (cached.size() > 0) {

					for (Location2 myCached : cached) {
						// Entries are copied field by field, so the list that is shown is separate
						// from the deserialized one.
						cachedLocations.add(new Location2(myCached.street,
								myCached.id, myCached.country, myCached.state, myCached.city,
								myCached.businessName, myCached.phone, myCached.distance));
						System.out.println("Result All City =>" + myCached.city);
					}
					
					if (condition == 1) {
					
						if (accountNames.size() <= 0) {
						
							requestLocations();
						} else {
						
							adapter = new GiftLocationAdapter(this, cachedLocations, accountNames);
							locationList.setAdapter(adapter);
						}
						
						// Showing the cache also resets the stored timestamp to now, which
						// restarts checkCacheAge's 24-hour window.
						prefs.setLastUpdate(currentDateTime());
					} else {
						
						startLocationUpdates();
					}
				} else {
					dialogs.title = "Error";
					dialogs.message = "There are no saved locations.";
					showNoLocationDialog(this);
				}
				
			} else {

				// This path replaces locations, keeping the saved order, and re-sorts it against a
				// new fix.
				locations.clear();

				if (cached.size() > 0) {

					for (Location2 myCached : cached) {
						locations.add(new Location2(myCached.street, myCached.id,
								myCached.country, myCached.state, myCached.city, myCached.businessName,
								myCached.phone, myCached.distance));
					}
					
					startLocationUpdates();
				} else {
					dialogs.title = "Error";
					dialogs.message = "There are no saved locations.";
					showNoLocationDialog(this);
				}
			}

		} catch (IOException e) {
			if (prefs.isDebug()) e.printStackTrace();
		} catch (ClassNotFoundException e) {
			if (prefs.isDebug()) e.printStackTrace();
		}
	}

	/**
	 * Fetches account names; the reply arrives as a getLocationsAccount broadcast handled by
	 * locationReceiver. A new ConnectionChecker is made on each call to read connectivity at that
	 * moment.
	 */
	public void requestLocations() {
		
		connectionChecker = new ConnectionChecker(getApplicationContext());
		hasInternet = connectionChecker.isConnected();

		if (hasInternet) {
			accessToken = prefs.getAccessToken();
			try {
				dialogs.progressMessage = "Retrieving locations...";
				locationRequest = new BookerRequests(dialogs.createProgressDialog());
				locationRequest.getLocationsAccount(accessToken,
						"Primp and Blow", 1000);
			} catch (JSONException e) {

				dialogs.title = "Error";
				dialogs.message = "The server did not respond.";
				dialogs.showAlert(this);
			}
		} else {
			
			dialogs.title = "No Internet Connection";
			dialogs.message = "You don't have internet connection.";
			dialogs.showAlert(this);
		}
	}

	/**
	 * Fetches the location list; the reply arrives as a getLocationsPartial broadcast. A
	 * JSONException while building the request is reported as no server response.
	 */
	public void requestPartialLocations() {

		connectionChecker = new ConnectionChecker(getApplicationContext());
		hasInternet = connectionChecker.isConnected();

		if (hasInternet) {
			accessToken = prefs.getAccessToken();
			try {
				dialogs.progressMessage = "Retrieving Acme locations...";
				locationRequest = new BookerRequests(dialogs.createProgressDialog());
				locationRequest.getLocationsPartial(accessToken, 1000);
			} catch (JSONException e) {

				dialogs.title = "Error";
				dialogs.message = "The server did not respond.";
				dialogs.showAlert(this);
			}
		} else {
			
			dialogs.title = "No Internet Connection";
			dialogs.message = "You don't have internet connection.";
			dialogs.showAlert(this);
		}
	}
	
	/**
	 * True when either GPS or network location is on; a provider check that throws counts as
	 * disabled.
	 */
	public final boolean isLocationEnabled() {
		 
	    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	     
	    boolean gps_enabled = false;
	    boolean network_enabled = false;
	     
	    try {
	        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch(Exception ex) {}
	 
	    try {
	        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch(Exception ex) {}
	 
	    return gps_enabled || network_enabled;
	}
	
	/**
	 * Waits for one fix: the listener detaches itself after the first non-null location, so each
	 * call starts only one LocationSortTask.
	 */
	public void startLocationUpdates() {

		// Any earlier listener is removed first, so two listeners cannot both start a sort.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (prefs.isDebug())
					System.out.println("Change detected");
				if (location != null) {
					String message = String.format(
							"%s %s",
							String.valueOf(location.getLatitude()),
							String.valueOf(location.getLongitude()));
					if (prefs.isDebug())
						System.out.println(message);

					userLocation = location;
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
						// Nulling the manager lets later calls and onDestroy skip removeUpdates.
						locationManager = null;
					}
					
					new LocationSortTask().execute();
				}
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				dialogs.title = "Error";
				dialogs.message = "You must allow application to access yout GPS data in order to get nearest locations.";
				dialogs.showAlert(GiftPrimpActivity.this);
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};

		locationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);

		if (connectionChecker.isGpsEnabled() == true) {
			if (prefs.isDebug())
				System.out.println("GPS Localisation online.");
			// GPS asks for updates at most every 350 ms and network every 2000 ms, both with no
			// minimum distance; whichever reports first is used.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 350, 0, locationListener);
		} 
		
		if (connectionChecker.isNetworkEnabled() == true) {
			if (prefs.isDebug())
				System.out.println("GSM Localisation online");
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 2000, 0, locationListener);
		} 
		
		// The progress dialog is shown only when a provider was registered; NearestLocationTask
		// dismisses it.
		if (connectionChecker.isNetworkEnabled() == false && connectionChecker.isGpsEnabled() == false) {
			dialogs.title = "Error";
			dialogs.message = "We are unable to grab your location because you have no GPS or GSM connectivity.";
			dialogs.showAlert(this);
		} else {
			dialogs.progressMessage = "The application will find the nearest location according to your GPS position.";
			progressDialog = dialogs.createProgressDialog();
			progressDialog.show();
		}

	}
	
    /**
     * Refetches when the saved timestamp is more than 24 whole hours old, and otherwise reloads
     * the cache for sorting. Example: 24 h 59 m truncates to 24, which is not above 24, so the
     * cache is used, while 25 h fetches. A timestamp that fails to parse leads to neither.
     */
    @SuppressLint("SimpleDateFormat")
	public void checkCacheAge() {
    	
    	Date checkDate, savedDate;
		SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		String currentDate =  currentDateTime();
		String lastDate = prefs.getLastUpdate();
			
			try {
				checkDate = formater.parse(currentDate);
				savedDate = formater.parse(lastDate);
				int hoursBetween = (int) ((checkDate.getTime() - savedDate.getTime())/(3600*1000));

				if (prefs.isDebug())  System.out.println("hours between saved data " + hoursBetween);

				if (hoursBetween >24){
					
					requestPartialLocations();
					
				} else {
					
					loadCachedLocations(2);
				}

			} catch (ParseException e) {
				if (prefs.isDebug()) e.printStackTrace();
			}
    }
    
    /**
     * Month is one-based after adding one to Calendar.MONTH. Fields are not zero-padded and hours
     * use the 24-hour clock; checkCacheAge's MM/dd/yyyy HH:mm pattern still parses this because
     * numeric parsing does not require padding.
     */
    public String currentDateTime() {
    	
    	Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		String currentDate = month + "/" + day + "/" + year + " " + hour + ":" + minute;
		
		return currentDate;
    }
    
    /**
     * Modal custom dialog: touches outside it do not close it, and the OK button is handed to
     * DismissClickListener with this dialog.
     */
    public void showNoLocationDialog(Context context) {
    	
    	final Dialog locationDialog = new Dialog(context);
    	locationDialog.setContentView(R.layout.custom_dialog);
    	locationDialog.setTitle("No location");
    	locationDialog.setCanceledOnTouchOutside(false);
    	
    	TextView message = (TextView) locationDialog.findViewById(R.id.message1);
    	message.setText("No location was found");
    	
    	final Button positiveButton = (Button) locationDialog.findViewById(R.id.positiveButton);
    	positiveButton.setText("OK");
    	positiveButton.setOnClickListener(new DismissClickListener(this, locationDialog));
    	
    	locationDialog.show();
    }
    
    /**
     * RETRY repeats the same choice as the token receiver: accounts if they are not yet loaded,
     * otherwise the partial request if locations are not flagged as loaded.
     */
    public void showTimeoutDialog() {
    	
    	final Dialog timeoutDialog = new Dialog(this);
    	timeoutDialog.setContentView(R.layout.custom_window);
    	timeoutDialog.setTitle("Network error");
    	timeoutDialog.setCanceledOnTouchOutside(false);
    	
    	TextView message = (TextView) timeoutDialog.findViewById(R.id.message1);
    	message.setText("Request timeout");
    	
    	final Button positiveButton = (Button) timeoutDialog.findViewById(R.id.positiveButton);
    	positiveButton.setText("RETRY");
    	positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				timeoutDialog.dismiss();
				
				if(!accountsLoaded) {
					
					requestLocations();
				} else if (!locationsLoaded) {
					
					requestPartialLocations();
				}
			}
		});
    	
    	final Button negativeButton = (Button) timeoutDialog.findViewById(R.id.negativeButton);
    	negativeButton.setText("CANCEL");
    	negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				timeoutDialog.dismiss();
			}
		});
    	
    	timeoutDialog.show();
    }
    
    /**
     * The positive button opens the system location settings, and the negative button only closes
     * the dialog.
     */
    public final void showGpsDisabledDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS Services disable in setting.");
        builder.setPositiveButton(
                "Open Location settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }
        );
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        builder.show();

    }

    /**
     * The back key is ignored, so leaving this screen depends on code that finishes it, such as
     * previousPage.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gift_ablo, menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 3326) {
			// Only the first result is checked, which is for the first permission that was missing
			// when the request was made.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				userLocation = new Location("userCoord");
				if (prefs.getLastUpdate() == null) {
					requestPartialLocations();
				} else {
					checkCacheAge();
				}
			} else {
				Toast.makeText(this, "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
				// Without permission the screen closes, since the list needs a position.
				finish();
			}
		}
	}

	/**
	 * Stops location updates if they are still registered, and unregisters both receivers, which
	 * onCreate always registers.
	 */
	@Override
	public void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		unregisterReceiver(tokenReceiver);
		unregisterReceiver(locationReceiver);
		super.onDestroy();
	}
	
}
