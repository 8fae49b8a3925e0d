/*
 * Shows a list of business locations, either sorted by distance from the device's current position
 * or read unsorted from a serialized cache. At start-up it checks location permission and that a
 * location provider is on. It then requests fresh locations over the network when no last-update
 * stamp is stored or the stored one is more than 24 hours old, and otherwise reads the cache file.
 * Network replies arrive as broadcasts: tokenReceiver stores a new token and refetches, while
 * messageReceiver parses the list, caches it and starts location updates. The first position fix
 * stops the updates and runs LocationLoadTask, whose geocoding callback runs NearestLocationsTask
 * to sort the list and fill the ListView. The locations, locationPoints, nearestIndices, distances
 * and userLocation fields are shared state passed between these steps and the click handler.
 */
package com.application.primp.findprimp;

import android.Manifest;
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

import app.ui.DismissClickListener;
import app.location.LocationAdapter;
import app.geocode.GeocodeCallback;
import app.geocode.Geocoder;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.location.Location2;
import app.storage.AppUtils;
import app.booker.request.BookerRequests;
import app.booker.response.LocationResponseParser;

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

public class FindPrimpActivity extends Activity implements View.OnClickListener, GeocodeCallback {
	/**
	 * Working list of locations; it is replaced by the parser's list or refilled from the cache,
	 * and every index in nearestIndices and distances refers to a position in it.
	 */
	public ArrayList<Location2> locations = new ArrayList<Location2>();	
	/**
	 * Copies shown directly by the cached-list button, in file order and without recomputed
	 * distances.
	 */
	public ArrayList<Location2> savedLocations = new ArrayList<Location2>();	
	  
	 
	  public TextView headerText ;
      public Button   locationButton ;
      public Button   cachedButton ;
      public Button   callButton ;
      public LocationAdapter adapter ;
	  public ListView  locationList ;
      public BookerRequests apiClient; 
      public ConnectionChecker  connectivity;  
      public String accessToken ;
      /**
       * Starts as an empty Location with provider "userCoord" and is replaced by the first fix the
       * listener receives; all distances are measured from it.
       */
      public Location userLocation ;
      public AlertHelper alertHelper ;
      public SessionStore prefs ;
      public Boolean connected =false ;
	  public ProgressDialog progressDialog  ;
	  /**
	   * Positions into locations ordered by distance; LocationLoadTask allocates it full of nulls
	   * and NearestLocationsTask fills it, so null entries mean sorting has not finished.
	   */
	  public Integer[] nearestIndices ;
	  /**
	   * Geocoded points, parallel to locations by index, as the sort and distance helpers are
	   * given both together.
	   */
	  public ArrayList<Location> locationPoints = new ArrayList<Location>();
	  /**
	   * Distances in miles indexed by each location's original position, not by sorted order, so
	   * readers look them up as distances[nearestIndices[i]].
	   */
	  public Long[] distances ;
	  /**
	   * Non-null only while updates are registered; it is set to null after the first fix, which
	   * is why every removeUpdates call checks it first.
	   */
	  public LocationManager locationManager;
	  public LocationListener locationListener;
	  
	    /**
	     * Handles the token reply broadcast: a bundle with "access_token" stores the token and
	     * fetches locations again, and one with "timeout" offers a retry; any other bundle is
	     * ignored.
	     */
	    public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
	    		  public void onReceive(Context context, Intent intent) {
	    			// ===get shared preferences
	    			  SharedPreferences settings = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
	      			  SharedPreferences.Editor editor  = settings.edit();
	      			  // The default of true means debug output prints when the flag was never
	      			  // stored.
	      			  if(settings.getBoolean("isDebug", true)){
	      				System.out.println("We received a token");
	      				
	      			  }
	      			 
	      			  // ==== lets retrieve the token from the response
	      			  Bundle extras = intent.getExtras();
	      			  boolean containToken = extras.containsKey("access_token");
	      			  
	      			  if(containToken){
	      				String receivedToken ;
	      				// === the token is in there lets extract
	      				receivedToken=extras.getString("access_token");
	      				if(settings.getBoolean("isDebug", true)){
	      				System.out.println("Our TOKEN : [hidden]");
	      				}
	      				// commit() writes synchronously, so the token is saved before
	      				// fetchLocations runs.
	      				editor.putString("access", receivedToken);
	      				// ===  commiting
	      				editor.commit();
	      				fetchLocations();
	      			  }else {
	      				  // ==== we didnt receive the token but received a network error
	      				    boolean isTimeouted = extras.containsKey("timeout");
	      				  
	      				    if(isTimeouted){
	      				    	if(settings.getBoolean("isDebug", true)){
	    	      				System.out.println("timeout received");
	    	      				}
	      				    	showTimeoutDialog();
	      				    }
	      			  }
	    		  }
	        }; 
	        /**
	         * Handles the location reply broadcast sent after fetchLocations; it either recovers
	         * from an expired token, reports a parse error, or stores the list and starts
	         * positioning.
	         */
	        public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					
	    			  if(prefs.isDebug()){System.out.println("Location receiver : We received something");}
	    			
		    			  Bundle extras = intent.getExtras();
		    			  boolean containsLocations = extras.containsKey("getLocationsPartial");
		    			  if(containsLocations){
		    				LocationResponseParser parser = new LocationResponseParser();
		    				String req =extras.getString("getLocationsPartial");
		    				String result = parser.parseLocations(req)	      					;					 
		    							    				// ==== does the response contains something different from ok?
		    				if(result != "ok")
		    				{
		    					// An invalid token triggers a token request whose reply goes to
		    					// tokenReceiver, which saves the token and calls fetchLocations,
		    					// so the original request is retried without user action.
		    					if (parser.errorMessage.contains("invalid access token"))
		    	                    try {
		    	                    	
		    							
		    	                    	alertHelper.progressMessage = "Retrieving new access token...";
		    	                    	apiClient = new BookerRequests(alertHelper.createProgressDialog());
		    	                    	apiClient.getToken();
		    	                 		
		    							
		    	                    	
		    	                    } catch (JSONException jsonException) {
		    	                    Log.d("JSON EXCEPTION ::", ":: error Catch");
		    	                    }
		    					else
		    					{
		    					
		    							// Any other parse error is shown as an alert with the
		    							// parser's result text as the message.
		    							alertHelper.title = "Error";
		            					alertHelper.message = result;
		            					alertHelper.showAlert(context);
		    					}
		    				}
		    				else{
		    				// The old list is emptied first and the field then points to the
		    				// parser's list.
		    				locations.clear();
		    				locations = parser.locations;	                    
		    				// === If we actually have locations give it a try 		    							    
		    				 if(locations.size() > 0){
		    					 
		    					 // The stamp is written only when the list is non-empty, so an
		    					 // empty reply leaves the previous stamp for reloadIfStale to
		    					 // compare against.
		    					 prefs.setLastUpdate(getCurrentDateString());
		    						try {
		    							if(prefs.isDebug()){System.out.println(" save cache");}
										// Serialized to the private file "KEY", which loadCache
										// reads back; a write failure is only logged and the
										// screen still proceeds.
										AppUtils.saveObject(FindPrimpActivity.this, "KEY",locations );
									} catch (IOException e) {
										if(prefs.isDebug()){e.printStackTrace();}
									}
		    							 
		    					 // Updates start only after locations is filled, because
		    					 // LocationLoadTask sizes its arrays from locations.size().
		    					 startLocationUpdates();		    						
		    				 }else 
		    				 {			    					 
		    					 showNoLocationDialog(FindPrimpActivity.this );
		    				 }
		    				 
		    				 
		    				}
		    			  }else {
		    				  // ==== We receive a timeout exception by a network error
		    				    boolean isTimeouted = extras.containsKey("timeout");		    				  
		    				    if(isTimeouted){
		    				    	if(prefs.isDebug()){
		    	      				System.out.println("timeout received");
		    	      				}
		    				    	showTimeoutDialog();
		    				    }
		    			  }
		    		  
	    		 
	               
	        }
	    }; 
	    /**
	     * Reads the list serialized by messageReceiver. With p equal to 1 it copies the entries
	     * into savedLocations and shows them unsorted; with any other value (reloadIfStale passes
	     * 2) it copies them into locations and starts location updates so they get sorted. A
	     * missing or unreadable file is only logged in debug mode, and nothing is shown.
	     */
	    @SuppressWarnings("unchecked")
		public void loadCache(int p)
	    {
	    	try {
	    		if(prefs.isDebug()){System.out.println(" retreive cache");}
				FileInputStream fis = FindPrimpActivity.this.openFileInput("KEY");
				ObjectInputStream is = new ObjectInputStream(fis);
				List<Location2>  userList =(List<Location2>) is.readObject();
				
			  if(p==1)
			  {
				  savedLocations.clear();
					if(userList.size() > 0){
						
						for(Location2 j :userList)
						 {
				    		// Each entry is copied field by field into a new Location2 rather than
				    		// keeping the deserialized objects.
				    		savedLocations.add(new Location2( j.street, j.id, j.country, j.state, j.city, j.businessName, j.phone, j.distance));
						 }
						 
						if(p==1)
						{
							 adapter = new LocationAdapter(FindPrimpActivity.this, savedLocations);
							 locationList.setAdapter(adapter);  	
						}	
						else
						{
							startLocationUpdates();	
						}
					}  else 
					 {			    					 
						 // Title and message are set on the helper, but showNoLocationDialog shows
						 // its own fixed text.
						 alertHelper.title = "Error";
						 alertHelper.message = "There are no saved locations.";
						 showNoLocationDialog(FindPrimpActivity.this );
					 }
			  }
			  else
			  {
				  locations.clear();
					
					if(userList.size() > 0){
						
						for(Location2 j :userList)
						 {
				    		locations.add(new Location2( j.street, j.id, j.country, j.state, j.city, j.businessName, j.phone, j.distance));
						 }
						 
						 startLocationUpdates();
					}  else 
					 {			    					 
						 alertHelper.title = "Error";
						 alertHelper.message = "There are no saved locations.";
						 showNoLocationDialog(FindPrimpActivity.this );
					 }
					 
			  }
				
				
				
			} catch (IOException e) {
				if(prefs.isDebug()){e.printStackTrace();}
			} catch (ClassNotFoundException e) {
				if(prefs.isDebug()){e.printStackTrace();}
			}
			
	    	
	    }
	    /**
	     * Sends the location request only when a connection is available, using the stored token.
	     * The reply does not come back through this call; it arrives later as a broadcast handled
	     * by messageReceiver. Each call builds a new BookerRequests with a fresh progress dialog.
	     */
	    public void fetchLocations(){
	    	connectivity = new ConnectionChecker(getApplicationContext());
	  		
  			connected = connectivity.isConnected();
  			
  			if(connected){
  			accessToken = prefs.getAccessToken();
  			   try {
  			    	alertHelper.progressMessage = "Retrieving locations...";
  					apiClient = new BookerRequests(alertHelper.createProgressDialog());
  			    	// The 1000 argument is passed to the request as given.
  			    	apiClient.getLocationsPartial(accessToken, 1000);
  					 
  				} catch (JSONException jsonException) {
  					
  					alertHelper.title = "Error";
  					alertHelper.message = "The server did not respond.";
  					alertHelper.showAlert(FindPrimpActivity.this);
  				} 		
  			    }
  			    else
  				 {
  			    	alertHelper.title = "No Internet Connection";
  					alertHelper.message = "You don't have internet connection.";
  					alertHelper.showAlert( FindPrimpActivity.this); 				
  				 }
	    }
	    /**
	     * Replaces any earlier listener, registers the new one with each enabled provider (GPS at
	     * 350 ms, network at 2000 ms, both with no minimum distance), and shows a progress dialog
	     * that NearestLocationsTask dismisses once the sorted list is shown.
	     */
	    public void startLocationUpdates()
	    {
	    	if (locationManager != null)
	    		locationManager.removeUpdates(locationListener);
	    	locationListener = new LocationListener() {

	            // Only the first non-null fix is used: removeUpdates drops the listener from both
	            // providers and the manager reference is cleared, then loading begins.
	            public void onLocationChanged(Location location) {
	                if(prefs.isDebug()){System.out.println("Change detected");}
	                if (location != null) {
	                    String latlong =  String.valueOf(location.getLatitude()) + " " + String.valueOf(location.getLongitude());
	                    if(prefs.isDebug()){System.out.println(latlong);}
	                    userLocation = location;
	                    // let us disable this listener
	                     if(locationManager != null)
	                     {
	                    	 locationManager.removeUpdates(locationListener);
		                    	locationManager=null
		                    	;
	                     }
	                    	
	                    
	                    new    LocationLoadTask().execute();
	                    }
	            }
	          
	            public void onStatusChanged(String provider, int status, Bundle extras) {

	            }   

	            public void onProviderEnabled(String provider) {
	            	
	            }

	            public void onProviderDisabled(String provider) {
	            	// Turning off either registered provider shows this alert, even if the other
	            	// one is still on.
	            	alertHelper.title = "Error";
					alertHelper.message = "You must allow application to access your GPS data in order to get nearest locations.";
					alertHelper.showAlert(FindPrimpActivity.this);
	            }
	        };
	        
	      
	        // Only a debug summary such as "GPS + GSM", or " + GSM" when only the network provider
	        // is on.
	        String status = "";
	        locationManager = (LocationManager)getApplication().getSystemService(Context.LOCATION_SERVICE);
	         
	       	             
	       	                 
	        if (connectivity.isGpsEnabled() ) {
	            if(prefs.isDebug()){System.out.println("GPS Localisation online.");}
	            status += "GPS";
	            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 350, 0, locationListener);
	        }
	        if ( connectivity.isNetworkEnabled()) {
	        	if(prefs.isDebug()){System.out.println("GSM Localisation online");}
	        	   status +=  " + GSM";
	            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 2000, 0, locationListener);
	        }
	        
	            System.out.println(status);
	                     
	        // With neither provider on, nothing is registered and no progress dialog is opened.
	        if ( !connectivity.isNetworkEnabled() && !connectivity.isGpsEnabled() ) {
	        
        	 alertHelper.title = "Error";
 			 alertHelper.message = "We are unable to grab your location because you have no GPS or GSM connectivity.";
 			 alertHelper.showAlert(FindPrimpActivity.this);
	         
	            
	        } else {
	        	alertHelper.progressMessage = "The application will find the nearest locations according to your GPS position.";
	            progressDialog = alertHelper.createProgressDialog();
	            progressDialog.show();
	        }
	        
	      	                     
	    }
	/**
	 * Handles the two list tabs and the call button. The nearest tab highlights itself and starts
	 * positioning when no locations are loaded yet. It rebuilds the sorted list only once every
	 * index has been filled in. The cached tab shows the cache file unsorted.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case   R.id.button1_location:
			((Button) findViewById(R.id.button1_location)).setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button1_location)).setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location)).setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button2_location)).setTextColor(Color.parseColor("#66CDCC"));
			
			if(locations.size()<=0)
			{
				startLocationUpdates();
			}
			// before the distance task has finished there is no order yet, and its result shows it
			else if (nearestIndices != null && !Arrays.asList(nearestIndices).contains(null))
			{
				
				ArrayList<Location2> sortedLocations  =new  ArrayList<Location2>(); 
				// When the stored order covers every location it is reused; for example
				// nearestIndices {2, 0, 1} lists the third location first, with distances[2] as
				// its distance.
				if(nearestIndices.length == locations.size())
				{
					 
					 for (int i = 0; i < locations.size(); i++) 
					 {
						 sortedLocations.add(new Location2( locations.get(this.nearestIndices[i]).street, locations.get(this.nearestIndices[i]).id, locations.get(this.nearestIndices[i]).country, locations.get(this.nearestIndices[i]).state, locations.get(this.nearestIndices[i]).city, locations.get(this.nearestIndices[i]).businessName, locations.get(this.nearestIndices[i]).phone, this.distances[this.nearestIndices[i]]));
					 }
					 
				}
				else
				{
					// Otherwise the points, order and distances are recomputed synchronously on
					// the main thread from the current locations.
					locationPoints = Geocoder.geocodeAll(locations);
					Integer[] nearestIndices = AppUtils.sortByDistance(userLocation, locationPoints);
					 distances = AppUtils.computeDistancesMiles(userLocation, locationPoints);
					 
					 
					 for (int i = 0; i < nearestIndices.length; i++) 
					 {
						 sortedLocations.add(new Location2( locations.get(nearestIndices[i]).street, locations.get(nearestIndices[i]).id, locations.get(nearestIndices[i]).country, locations.get(nearestIndices[i]).state, locations.get(nearestIndices[i]).city, locations.get(nearestIndices[i]).businessName, locations.get(nearestIndices[i]).phone, distances[nearestIndices[i]]));
					 }
				}
				adapter = new LocationAdapter(this, sortedLocations);
		         locationList.setAdapter(adapter); 
			}
			
			
			
			break;
		case R.id.button2_location:
			((Button) findViewById(R.id.button2_location)).setBackgroundColor(Color.parseColor("#66CDCC"));
			((Button) findViewById(R.id.button2_location)).setTextColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location)).setBackgroundColor(Color.parseColor("#FFFFFF"));
			((Button) findViewById(R.id.button1_location)).setTextColor(Color.parseColor("#66CDCC"));
			// Shows the cache file as stored, without sorting by distance.
			loadCache(1);
			break;
		case R.id.button_callus:
			 Intent callIntent = new Intent(Intent.ACTION_DIAL);
		        // ACTION_DIAL opens the dialer with the number filled in; the user still has to
		        // place the call.
		        callIntent.setData(Uri.parse("tel:18005550100")); 

		        
		        startActivity(callIntent); 
			break;
		} 
		
		
	}
	  /**
	   * Geocoder callback: the new points replace any earlier ones so results from a previous run
	   * never mix in, and the distance work then moves off the main thread.
	   */
	  @Override
	    public void onLocationsFound(final ArrayList<Location> locationList) {
	      
	        locationPoints.clear();
	        locationPoints.addAll(locationList);
	    new NearestLocationsTask().execute();
	  }
	  /**
	   * Computes the order and distances in the background, then builds the sorted list on the
	   * main thread.
	   */
	  public class NearestLocationsTask extends AsyncTask<Void, Void, Void> {
		  @Override
		    public void onPreExecute() 
		    {
		        super.onPreExecute();
		       
		    }
		  @Override
	        public Void doInBackground(Void... params) {
		      
		        // Get nearest locations in background
		      
		        nearestIndices = AppUtils.sortByDistance(userLocation, locationPoints);
		        distances = AppUtils.computeDistancesMiles(userLocation, locationPoints);
		        
		     
		        return null;
		    }
		  @Override
		  public void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        
		        ArrayList<Location2> sortedLocations  =new  ArrayList<Location2>(); 
				// The same reuse-or-recompute rule as the nearest tab in onClick, indexing
				// distances by original position.
				if(nearestIndices.length == locations.size())
				{
					 
					 for (int i = 0; i < locations.size(); i++) 
					 {
						 sortedLocations.add(new Location2( locations.get(nearestIndices[i]).street, locations.get(nearestIndices[i]).id, locations.get(nearestIndices[i]).country, locations.get(nearestIndices[i]).state, locations.get(nearestIndices[i]).city, locations.get(nearestIndices[i]).businessName, locations.get(nearestIndices[i]).phone, distances[nearestIndices[i]]));
					 }
					 

				}
				else
				{
					locationPoints = Geocoder.geocodeAll(locations);
					Integer[] nearestIndices = AppUtils.sortByDistance(userLocation, locationPoints);
					 distances = AppUtils.computeDistancesMiles(userLocation, locationPoints);
					 
					 
					 for (int i = 0; i < nearestIndices.length; i++) 
					 {
						 sortedLocations.add(new Location2( locations.get(nearestIndices[i]).street, locations.get(nearestIndices[i]).id, locations.get(nearestIndices[i]).country, locations.get(nearestIndices[i]).state, locations.get(nearestIndices[i]).city, locations.get(nearestIndices[i]).businessName, locations.get(nearestIndices[i]).phone, distances[nearestIndices[i]]));
					 }
				}
		        
		        
		    	 adapter = new LocationAdapter(FindPrimpActivity.this, sortedLocations);
		        
			     locationList.setAdapter(adapter); 
			     // Closes the progress dialog opened in startLocationUpdates.
			     progressDialog.dismiss();
		    }
	  }
	  
	  /**
	   * Does no background work itself. Before it starts, it sizes the shared arrays to the
	   * current list. Afterwards it starts geocoding with this activity as listener, so the result
	   * reaches onLocationsFound.
	   */
	  public class LocationLoadTask extends AsyncTask<Void, Void, Void> {
		  
		  @Override
		        public void onPreExecute() {
		            super.onPreExecute();	            
		            // A new Integer[] holds only nulls, which the nearest tab reads as sorting not
		            // finished.
		            nearestIndices = new Integer[locations.size()];
		  	      	 distances = new Long[locations.size()];
		        }
		 	   	     
		         
		        @Override
		        public Void doInBackground(Void... arg0) {
		             
		      
		            return null;
		        }
		         
		        @Override
		        public void onPostExecute(Void result) {
		            super.onPostExecute(result);
		           
		            Geocoder geocoder=new Geocoder();
		  	      	geocoder.listener = FindPrimpActivity.this;
		  	      	 geocoder.startGeocoding(locations);
		            }		  	      		   		   
		 
		}
  	/**
  	 * True when either the GPS or the network provider is enabled; an exception from either check
  	 * counts as that provider being off.
  	 */
  	public final boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		return (gps_enabled || network_enabled);
	}
	    /**
	     * Compares the saved stamp with the current time, using the same pattern as
	     * getCurrentDateString. It fetches when more than 24 whole hours have passed and otherwise
	     * loads the cache and sorts it. A stamp that fails to parse only logs in debug mode, so
	     * nothing is loaded.
	     */
	    @SuppressLint("SimpleDateFormat")
		public void reloadIfStale()
	    {
	     Date currentDate ;
	     Date lastDateChecked = null ;
	     int hoursBetween =0;
	     SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	     String computedCurrentDate =   getCurrentDateString() ;
	    
	     
		 try {
			currentDate = sdf.parse(computedCurrentDate);
			 lastDateChecked = sdf.parse(prefs.getLastUpdate());

			 // 3600000 is milliseconds per hour, and integer division truncates: 25.9 hours gives
			 // 25 and fetches, while exactly 24 hours gives 24 and uses the cache.
			 hoursBetween=(int) ((currentDate.getTime() - lastDateChecked.getTime()) / 3600000) ;
			 if(prefs.isDebug()){System.out.println("hours between saved data " + hoursBetween);}

		    if(hoursBetween > 24)
		    {
			
		    	fetchLocations();
		    }
		    else
		    {
		    	loadCache(2);
		    }
			 
		} catch (ParseException e) {
			if(prefs.isDebug()){e.printStackTrace();}
		}
	    
	    }
	    /**
	     * Builds month/day/year hour:minute with no zero padding, adding 1 because Calendar.MONTH
	     * counts from zero. For example, minute 5 gives ":5". SimpleDateFormat parsing still
	     * accepts single digits here because the fields are separated.
	     */
	    public String getCurrentDateString(){
	    	Calendar cal = Calendar.getInstance();
			 String   date = "" ;
				  int year = cal.get(Calendar.YEAR);
				  date += cal.get(Calendar.MONTH)+1;
				  date +="/";
				  date += cal.get(Calendar.DAY_OF_MONTH);
				  date += "/";
				  date += year;
				  date += " ";
				  date += cal.get(Calendar.HOUR_OF_DAY) ;
				  date += ":";
				  date += cal.get(Calendar.MINUTE);
			return date ;
	    }
	    /**
	     * Custom dialog that outside touches cannot cancel; the OK button is handled by
	     * DismissClickListener.
	     */
	    public void showNoLocationDialog(Context context)
		   {
			   final  Dialog dialog = new Dialog(context);
			     dialog.setContentView(R.layout.custom_dialog);
			     dialog.setTitle("No location");
			     dialog.setCanceledOnTouchOutside(false);
			     TextView text = (TextView) dialog.findViewById(R.id.message1);
			     text.setText("No location was found");
			     Button dialogButton = (Button) dialog.findViewById(R.id.positiveButton);
			     dialogButton.setText("OK");
			     // if button is clicked, close the custom dialog
			     dialogButton.setOnClickListener(new DismissClickListener(FindPrimpActivity.this, dialog));
			     
			     dialog.show();
		   }
	    /**
	     * Retry dismisses the dialog and sends the location request again through fetchLocations;
	     * cancel only dismisses it.
	     */
	    public void showTimeoutDialog()
	    {
	    	final  Dialog dialogHandle = new Dialog(FindPrimpActivity.this);
	    	dialogHandle.setContentView(R.layout.custom_window);
	    	dialogHandle.setTitle("Network error");
	    	dialogHandle.setCanceledOnTouchOutside(false);
		     TextView text = (TextView) dialogHandle.findViewById(R.id.message1);
		     text.setText("Request timeout");
		     Button dialogRetryButton = (Button) dialogHandle.findViewById(R.id.positiveButton);
		     dialogRetryButton.setText("RETRY");
		     // if button is clicked, close the dialog and retry
		     dialogRetryButton.setOnClickListener(new View.OnClickListener()
		     {
		    	 
		    	@Override
		         public void onClick(View v)
		         {
		    		 dialogHandle.dismiss();   
			    	 fetchLocations();
		         }
		       });
		     Button cancelButtonClose = (Button) dialogHandle
			         .findViewById(R.id.negativeButton);
		     cancelButtonClose.setText("CANCEL");
		     // if button is clicked, close the custom dialog
		     cancelButtonClose.setOnClickListener(new View.OnClickListener()
		     {
		    	 
		    	@Override
		         public void onClick(View v)
		         {
		    		 dialogHandle.dismiss();        
		         }
		       });
		
		     dialogHandle.show();
	    }
	    /**
	     * The positive button opens the system location settings; the negative one just closes.
	     * onCreate returns after showing this dialog, so nothing loads on this screen.
	     */
	    public final void showGpsDisabledDialog() {

	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

	        alertDialog.setMessage("GPS Services disable in setting.");
	        alertDialog.setPositiveButton("Open Location settings", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                FindPrimpActivity.this.startActivity(intent);
	            }
	        });
	        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {

	                return;
	            }
	        });

	        alertDialog.show();

	    }
	    /**
	     * The back key does nothing here, so previousPage is the way out of this screen.
	     */
	    @Override
        public void onBackPressed() {
            // Back navigation is disabled on this screen

        }
	/**
	 * Sets up the screen and starts loading. Both receivers are registered before any request is
	 * sent, and before every early return, so onDestroy can always unregister them. The alert
	 * helper and session store are created before any load step uses them.
	 */
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		// ===== Disable Strict Mode
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// permitAll removes StrictMode penalties, so disk and network calls made on the main
			// thread are not flagged.
			StrictMode.setThreadPolicy(policy); 
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_location);
			connectivity = new ConnectionChecker(getApplicationContext());
            //  1) linking to the receivers that will take the response for our token request
			registerReceiver(tokenReceiver ,new IntentFilter("com.application.blo.network.TOKEN"), AppUtils.RECEIVER_PERMISSION, null);
			registerReceiver(messageReceiver ,new IntentFilter("com.application.blo.network.MESSAGE"), AppUtils.RECEIVER_PERMISSION, null);
			headerText = (TextView)findViewById(R.id.textView1);
			headerText.setText("Find a Brightway Studio near you!");
			locationButton =(Button)findViewById(R.id.button1_location);
			locationButton.setOnClickListener(this);
			cachedButton =(Button)findViewById(R.id.button2_location);
			cachedButton.setOnClickListener(this);
			callButton =(Button)findViewById(R.id.button_callus);
			callButton.setOnClickListener(this);
		    Typeface font = Typeface.createFromAsset( getAssets(), "fonts/LANENAR.ttf" );  
			callButton.setTypeface(font);
			locationList= (ListView)findViewById(R.id.location_list) ;
			//  2) Confguring the alert dialog managers and some common dialogs
			alertHelper = new AlertHelper(this);		    
			progressDialog = new ProgressDialog(this);
			apiClient = new BookerRequests(alertHelper.createProgressDialog());
			prefs = new SessionStore(getApplicationContext());
			accessToken = null ;
			userLocation = new Location("userCoord");
			// Runtime permissions are checked only on API levels above 15.
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
              // requesting gps location on >Level 15 devices
				String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
				List<String> permissionsNeeded = new ArrayList<>();

				for (String permission : permissions){
					int result = ContextCompat.checkSelfPermission(this, permission);
					if (result != PackageManager.PERMISSION_GRANTED){
						permissionsNeeded.add(permission);
					}
				}
				if(!permissionsNeeded.isEmpty())
				{
					// Loading stops here and resumes in onRequestPermissionsResult, which matches
					// on request code 3326.
					ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 3326);
					return;
				}

				if(isLocationEnabled()){
                    // fetch fresh locations when no update date is stored, else check the cache age
					userLocation = new Location("userCoord");



					// A missing stamp means nothing was ever cached, so a fresh fetch is needed.
					if( prefs.getLastUpdate()==null)
					{  					  
						this.fetchLocations();
					}
					else
					{
					reloadIfStale();	
					}
				} else {
					this.showGpsDisabledDialog();
					return;
				}

			}else
			{  
				// Lower API levels skip the permission check and go straight to the provider
				// check.
				if(isLocationEnabled()){
					// fetch fresh locations when no update date is stored, else check the cache age
					userLocation = new Location("userCoord");



					if( prefs.getLastUpdate()==null)
					{
						this.fetchLocations();
					}
					else
					{
						reloadIfStale();
					}
				}
				else {
					this.showGpsDisabledDialog();
					return;
				}

			}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		return true;
	}
	
	/**
	 * Stops any location updates still registered and unregisters both receivers that onCreate
	 * registered.
	 */
	@Override
	public void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		this.unregisterReceiver(tokenReceiver);
		this.unregisterReceiver(messageReceiver);		
		super.onDestroy();
	}
	/**
	 * Resumes loading once the user answers the request made in onCreate. Only the first result is
	 * checked, which is fine location when both were requested. A denial closes the screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode==3326){
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

				userLocation = new Location("userCoord");



				if( prefs.getLastUpdate()==null)
				{
					this.fetchLocations();
				}
				else
				{
					reloadIfStale();
				}

			}else {
				Toast.makeText(this, "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	/**
	 * Takes a View so it can be used as a click handler; it finishes this screen and opens
	 * MenuActivity.
	 */
	public void previousPage(View v)
	{
	   Intent i = new Intent(this, MenuActivity.class);
	   this.finish();
	   startActivity(i);
	}
	
  
}
