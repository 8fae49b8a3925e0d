/*
 * Shows the treatments offered for one location and service type, either fetched from the server
 * or restored from a file cache. onCreate reads the location and type from the launching intent,
 * registers two broadcast receivers, and then chooses cache or network by the age of a timestamp
 * stored under serviceType+locationId. loadServices starts a request whose reply comes back as a
 * broadcast, and messageReceiver parses that reply, fills the list and rewrites both the timestamp
 * and the cached object. A reply containing "invalid access token" starts a token request, and
 * tokenReceiver stores the new token and calls loadServices again. The services the user picks
 * build up in static strings that outlive this activity.
 */
package com.application.primp.service;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.AppUtils;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.booker.request.BookerRequests;
import app.service.ui.AddServiceClickListener;
import app.service.ui.CalendarClickListener;
import app.service.ui.ServiceItem;
import app.service.ui.ServiceAdapter;

import com.application.primp.R;
import com.application.primp.servicetype.ServiceTypeActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends Activity implements View.OnClickListener{
	
	
	/**
	 * Replaced on every network request; results come back through the broadcast receivers, not as
	 * return values.
	 */
	public BookerRequests treatmentRequest ;
	
	public AlertHelper errorDialog;
	public ConnectionChecker checkerConnection;
	public ServiceAdapter adapter ;
	/**
	 * Backs the adapter. messageReceiver replaces it as a whole and restoreCache refills it in
	 * place, so showConfirmDialog's index must match the adapter's current positions.
	 */
	public ArrayList<ServiceItem> treatments =new ArrayList<ServiceItem>() ;
	
	public ListView treatmentsListView ;
	
	/**
	 * Selections joined as strings: ids and durations with "!", names with " \n ". They are
	 * static, so they survive finishing this activity, and null means nothing has been picked yet.
	 */
	public static String selectedIds ;
	public static String selectedNames ;
	public static String selectedDurations ;
	public Boolean connected = Boolean.FALSE ;
	public String locationId ;
	public String locationName ;
	public String locationDisplayName ;
	public String serviceType ;
	public ImageView arrowImage ;
	public Button callUsButton ;
	public TextView locationText ;
	
	/**
	 * this broadcast is used to control the access token
	 */
	
	public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		
	    @Override
        public void onReceive(Context context, Intent intent) {
	    	SharedPreferences preferences = context
					.getSharedPreferences("bloPreferences",
							Context.MODE_PRIVATE);
	    	 SharedPreferences.Editor editor = preferences.edit();
			
	    	 // isDebug defaults to true when the flag was never stored, so logging is on unless it
	    	 // is explicitly saved as false.
	    	 if (preferences.getBoolean("isDebug", true)) System.out.println("We received a token");
		//check we received correct broadcast
    		if (intent.getExtras().containsKey("access_token")) {
	    			
    			String access_token = intent.getExtras().getString("access_token");
    			
    			// commit writes synchronously, so the new token is stored before loadServices
    			// builds the retried request.
    			editor.putString("access",access_token);
    			editor.commit();
    			
    			loadServices();
    	} else {
    	    // An intent carrying neither key is ignored.
    	    if (intent.getExtras().containsKey("timeout")) {
    	    	if (preferences.getBoolean("isDebug", true)) System.out.println("timeout received");
    	    	showTimeoutDialog();
    	    	}
    		}
		
       }
		
		
	
	};
	
	/**
	 * 
	 * this broadcast is used retrieve data from server and UI
	 */
	public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		
	    @Override
        public void onReceive(Context context, Intent intent) {
	    	if (preferenceHelper.isDebug()) System.out.println("Service receiver : We received something");
			if (intent.getExtras().containsKey("getTreatments")){
				
				if (preferenceHelper.isDebug()) System.out.println(" status from services\n  ");
				// Built separately so the list already on screen stays in place until a reply
				// succeeds.
				ArrayList<ServiceItem> treatmentsList=new ArrayList<ServiceItem>();
				JSONObject jsonObject=null;
				// These defaults mean an empty or unparsable body ends in the failure branch with
				// "Unknown error", which shows the generic "Failed!" alert.
				String status = "Unknown error" ;
				boolean isSuccess = false ;
				/*
				parse the response of the server
				*/
				if (intent.getExtras().getString("getTreatments") != null && intent.getExtras().getString("getTreatments") != ""){
					
					
					  jsonObject = AppUtils.parseJson(intent.getExtras().getString("getTreatments"));
				}
				
				  
				if(jsonObject != null)
				{
					
					
					JSONArray Treatments = null;
					try {
						Treatments = jsonObject.getJSONArray("Treatments");
						JSONObject c;
						// Only treatments whose SubCategory ID equals serviceType are kept. For
						// example, with serviceType "7", an item whose SubCategory.ID is "7" is
						// added and one with "8" is skipped. Amount must be an integer string for
						// parseInt.
						for(int i=0;i<Treatments.length();i++){
							
							c = Treatments.getJSONObject(i);
							JSONObject price = c.getJSONObject("Price") ;
							JSONObject subCategory = c.getJSONObject("SubCategory") ;
							
							String subCategoryID = subCategory.getString("ID") ;
							
							if (subCategoryID.equals(serviceType)) {
								treatmentsList.add(new ServiceItem(
										c.getString("Name"),
										Integer.parseInt(price.getString("Amount")),
										c.getString("ID"),
										c.getString("TotalDuration")));
							}
							
							
						}
					
					} catch (JSONException e1) {
						// A JSONException ends the loop early. Items added before it are kept, and
						// ErrorMessage and IsSuccess are still read below.
						e1.printStackTrace();
					}
					//get the status and error message
					if (intent.getExtras().getString("getTreatments").contains("invalid access token")) status = "invalid access token" ;
					else
						try {
							status = jsonObject.getString("ErrorMessage");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					try {
						isSuccess =  jsonObject.getBoolean("IsSuccess") ;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String returnedStatus = "Unknown error" ;
				
				// Success depends only on IsSuccess; status matters only when it is false or
				// missing.
				if (isSuccess) returnedStatus = "ok" ;
				else
					returnedStatus = status ;
				
		    	if (returnedStatus == "ok") {
		    		treatments.clear();
		    		treatments =  treatmentsList ;
		    		adapter =new ServiceAdapter(ServiceActivity.this,treatmentsList,locationId,locationName,locationDisplayName,serviceType);
		    		treatmentsListView.setAdapter(adapter);
		    		// Stamps the fetch time in currentDateTime's format under
		    		// serviceType+locationId; onCreate compares this stamp against the current
		    		// time to decide whether the cache is fresh.
		    		preferenceHelper.editor.putString(serviceType+locationId,currentDateTime());
		    		preferenceHelper.editor.commit();
		    		if (preferenceHelper.isDebug()) System.out.println("cache");
		   
		    	  
		    		// The cache is a single-entry map keyed by serviceType, written to the file
		    		// "KEY"+serviceType+locationId, which is the name restoreCache opens.
		    		Map<String, ArrayList<ServiceItem>> myValues = new HashMap<String, ArrayList<ServiceItem>> () ;
		    	  		myValues.put(serviceType, treatments);
		    	  		try{
		    	  			if (preferenceHelper.isDebug()) System.out.println(" save cache");
		    	  			AppUtils.saveObject(ServiceActivity.this, "KEY"+serviceType+locationId, myValues);
						}
						catch (IOException e){
							// A failed save is only logged; the list on screen is unaffected.
							if (preferenceHelper.isDebug()) e.printStackTrace();
						}
		    	  		if (preferenceHelper.isDebug()) System.out.println(" updated list ") ;
		    	  	
		    	} else {
		    			// Fetches a fresh token. Its reply goes to tokenReceiver, which stores the
		    			// token and reloads the services.
		    			if (returnedStatus.contains("invalid access token")) {
		    				try {
		    					errorDialog.progressMessage = "Retrieving new access token...";
		    					treatmentRequest = new BookerRequests(errorDialog.createProgressDialog());
		    					treatmentRequest.getToken() ;
							} catch (JSONException e) {
								Log.d("JSON EXCEPTION ::",":: error Catch");
							}
		    			}
		    			else {
		    	    		errorDialog.title = "Error";
		    	    		errorDialog.message = "Failed!";
		    	    		errorDialog.showAlert(context);
		    			}
		    	  	}
			} else {
			    	// Timeouts for the treatments request get the same retry dialog as token
			    	// timeouts.
			    	if (intent.getExtras().containsKey("timeout")) {
			    		if (preferenceHelper.isDebug()) System.out.println("timeout received");
			    		showTimeoutDialog();
			    	}
				
		    	}
		    }
		
	};
	
	/**
	 * restores the services from the cache
	 */
	
	public void restoreCache(){
		
		if (preferenceHelper.isDebug()) System.out.println(" get cache");
		try {
			if (preferenceHelper.isDebug()) System.out.println(" retreive cache");
			// The file name must match the key passed to AppUtils.saveObject in messageReceiver.
			FileInputStream fis = openFileInput("KEY"+serviceType+locationId);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Map<String, ArrayList<ServiceItem>> dictionary = (Map<String, ArrayList<ServiceItem>>) ois.readObject();
			

			// treatments is cleared inside the loop, so with several entries only the last entry's
			// items would remain. Files written by messageReceiver hold a single entry.
			for (Map.Entry<String, ArrayList<ServiceItem>> e : dictionary.entrySet()) {
			    String key = e.getKey();
			    ArrayList<ServiceItem> value =  e.getValue();
			    treatments.clear();
			    for (ServiceItem item : value)
			    {	
			    	if (preferenceHelper.isDebug()) System.out.println( "key : "+key + " value : " + item.name) ;
			    	// Copies each field into a new ServiceItem instead of reusing the deserialized
			    	// objects.
			    	treatments.add(new ServiceItem(
							item.name,
							item.price,
							item.type,
							 item.duration)) ;
				   
			    }
			}
			adapter =new ServiceAdapter(this,treatments,locationId,locationName,locationDisplayName,serviceType);
	    	treatmentsListView.setAdapter(adapter);
			
			
			
			
		}
		catch (IOException e){
			// A missing cache file or a read error is only logged, and the list keeps whatever it
			// held before.
			if (preferenceHelper.isDebug()) e.printStackTrace();
		
		} catch (ClassNotFoundException e) {
			if (preferenceHelper.isDebug()) e.printStackTrace();
		}
	}

	
	/**
	 * we connect to the server to get the services
	 */
	public void loadServices()
	{
		// get services
		 
		checkerConnection = new ConnectionChecker(getApplicationContext());
		// When offline, no request is made and only an alert is shown.
		connected = checkerConnection.isConnected();
		
		if (connected) {
			
			String access_token = preferenceHelper.getAccessToken();

			//get treatments
			try {
				errorDialog.progressMessage = "Retrieving services...";
				treatmentRequest =new BookerRequests(errorDialog.createProgressDialog());
				// The reply is expected as a broadcast carrying either "getTreatments" or
				// "timeout", which messageReceiver handles.
				treatmentRequest.getTreatments(Integer.parseInt(locationId), access_token,1000);
			} catch (JSONException e) {
				errorDialog.title = "Error";
				errorDialog.message = "The server did not respond.";
				errorDialog.showAlert(this);
			}
		}	else {
			//no internet connection available
			errorDialog.title = "No Internet Connection";
			errorDialog.message = "You don't have internet connection.";
			errorDialog.showAlert(this);
		}
	}
	/**
	 * shows a confirmation dialog with the given message and adds the
	 * service at the given index to the selection
	 */
	public void showConfirmDialog(String message,int index)
	{
		 final Dialog dialog = new Dialog(this);
    	 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(R.layout.custom_window);
         dialog.setCanceledOnTouchOutside(false);
         
         TextView messageText = (TextView)dialog.findViewById(R.id.message1);
    	 messageText.setText(message);
    	 // The service is appended before the user answers the dialog. The three strings are
    	 // extended in step, so the same position refers to the same service in each. For example,
    	 // picking ids "12" and then "15" gives selectedIds "12!15".
    	 if (selectedIds == null) selectedIds = treatments.get(index).type ;
    	 else selectedIds += "!" + treatments.get(index).type ;
    	 
    	 if (selectedNames == null) selectedNames = treatments.get(index).name ;
    	 else selectedNames += " \n " + treatments.get(index).name ;
    	 
    	 if (selectedDurations == null) selectedDurations = treatments.get(index).duration ;
    	 else selectedDurations += "!" + treatments.get(index).duration ;
    	 
         
         Button btnPositive = (Button) dialog.findViewById(R.id.positiveButton);
         btnPositive.setText("Yes");
         // What Yes and No do is left to the listener classes, which receive the dialog.
         btnPositive.setOnClickListener(new AddServiceClickListener(this,dialog));
         
         Button btnNegative = (Button)dialog.findViewById(R.id.negativeButton);
         btnNegative.setText("No");
         btnNegative.setOnClickListener(new CalendarClickListener(this,dialog));
         

         dialog.show();
         
	}
	
	
	public SessionStore preferenceHelper ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		
		 Intent intent = getIntent();
		 // All four extras are expected from the launcher; previousPage sends three of them back
		 // to ServiceTypeActivity.
		 locationId = intent.getExtras().getString("LOCATION_CHOOSED");
		 locationName = intent.getExtras().getString("LOCATION_NAME");
		 locationDisplayName = intent.getExtras().getString("LOCATION_USER_DISPLAY");
		 serviceType = intent.getExtras().getString("SERVICE_TYPE");
		 
		 locationText = (TextView) findViewById(R.id.choosen_location);
		 locationText.setText(locationDisplayName);
		 locationText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/LANENAR.ttf"));
		 
		 callUsButton = (Button) findViewById(R.id.button_callus);
		 callUsButton.setOnClickListener(this);
		 callUsButton.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/LANENAR.ttf"));
		 
		 // Both receivers are registered before any request is started, so no reply arrives
		 // unheard. onDestroy unregisters both.
		 registerAppReceiver(tokenReceiver, new IntentFilter("com.application.blo.network.TOKEN"));
		 registerAppReceiver(messageReceiver, new IntentFilter("com.application.blo.network.MESSAGE"));
		 arrowImage = (ImageView) findViewById(R.id.arrow_continue);
		 arrowImage.setOnClickListener(this);
		 treatmentsListView = (ListView) findViewById(R.id.service_list);
		
		this.preferenceHelper = new SessionStore(getApplicationContext()) ;
		errorDialog = new AlertHelper(ServiceActivity.this);
		
		//cache
		String key = (serviceType+locationId);
		// No stamp means this location and type were never fetched, so the network is used.
		String date = preferenceHelper.preferences.getString(key,null);
		
		if (date == null) {
			loadServices();
		}
		else { 
			
			// This pattern matches currentDateTime's unpadded output, because parsing accepts
			// single-digit fields.
			SimpleDateFormat formatDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			
			String currentDate = currentDateTime();
			try {
				
				Date d1 =  formatDateTime.parse(currentDate) ;
				Date d2 =  formatDateTime.parse(preferenceHelper.preferences.getString(serviceType+locationId,null)) ;
				
				long diff = d1.getTime() - d2.getTime();
				
				// Integer division truncates. Saved at 10:00 with the current time 09:30 the next
				// day gives 23.5 hours, which becomes 23, so the cache is used. A gap of 24h59m
				// becomes 24, which is still not over 24, so only 25 full hours trigger a fetch.
				int hours = (int) (diff / (1000 * 60 * 60));
				
				if (preferenceHelper.isDebug()) System.out.println("hours between saved data" + hours) ;
				
				if (hours > 24) {
					loadServices();
				}
				else{
					
					restoreCache();
				}
				
			} catch (ParseException e) {
				  // If parsing fails, neither loadServices nor restoreCache runs and the list
				  // stays empty.
				  if (preferenceHelper.isDebug()) e.printStackTrace();
			}
			
		}
	
	}
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The exported flag exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
		// delivering these broadcasts. Older versions require the app's own permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, AppUtils.RECEIVER_PERMISSION, null);
		}
	}
	/**
	 * get the current datetime
	 */
	public String currentDateTime(){
		Calendar c = Calendar.getInstance();
	

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		month = month + 1; //Calendar months are zero-based
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// No zero padding is added, so minute 7 prints as "7". Values use the device's default
		// time zone.
		return month + "/" + day + "/" + year+" "+hour+":"+minute;
	}
	public void showTimeoutDialog()
	   {
	   	final Dialog timeoutDialog = new Dialog(this);
	   	timeoutDialog.setContentView(R.layout.custom_window);
	   	// Unlike showConfirmDialog, this dialog keeps its title bar so the title can show.
	   	timeoutDialog.setTitle("Network error");
	   	timeoutDialog.setCanceledOnTouchOutside(false);
	   	TextView messageText = (TextView)timeoutDialog.findViewById(R.id.message1);
	   	messageText.setText("Request timeout");
	   	 
	   	Button retryButton = (Button) timeoutDialog.findViewById(R.id.positiveButton);
	   	retryButton.setText("RETRY");
	   	retryButton.setOnClickListener(new View.OnClickListener() {
	   	    @Override
	   	    public void onClick(View v) {
	   	    	timeoutDialog.dismiss();
	   	    	
	   	    	// Retry goes through loadServices again, including the connectivity check and a
	   	    	// new progress dialog.
	   	    	loadServices();
	   	    }
	   	});
	   	 
	   	Button cancelButton = (Button) timeoutDialog.findViewById(R.id.negativeButton) ;
	   	cancelButton.setText("CANCEL");
	   	cancelButton.setOnClickListener(new View.OnClickListener() {
	   	    @Override
	   	    public void onClick(View v) {
	   	    	timeoutDialog.dismiss();
	   	    }
	   	});
	    
	   	timeoutDialog.show();
	   }
	
	/**
	 * Back is swallowed; this screen is left through the arrow, which calls previousPage.
	 */
	@Override
	  public void onBackPressed() {
	     
	  }
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId())
        {
            case R.id.button_callus:
            	Intent callIntent = new Intent(Intent.ACTION_DIAL);
           	 	callIntent.setData(Uri.parse("tel:15555550100"));
           	 	startActivity(callIntent);
            	break;
            default:
            	  // Every other view registered with this listener, which here is the arrow image,
            	  // navigates back.
            	  previousPage(view) ;
                break;
        }
    }

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		return true;
	}
 
	
	@Override
	public void onDestroy() {
		// Pairs with the two registrations in onCreate.
		unregisterReceiver(tokenReceiver);
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	
	public void previousPage(View view){
			Intent i =new Intent(ServiceActivity.this,ServiceTypeActivity.class);
			i.putExtra("LOCATION_CHOOSED", locationId);
			i.putExtra("LOCATION_NAME", locationName);
			i.putExtra("LOCATION_USER_DISPLAY", locationDisplayName);
			// Finishing first removes this activity from the back stack. ServiceTypeActivity
			// receives the location extras but not the service type.
			finish();
			startActivity(i);
			
	}
 

}
