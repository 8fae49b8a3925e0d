/*
 * Turns postal addresses into latitude and longitude by querying a web geocoding service and
 * reading the first result of its JSON reply. geocodeAll handles addresses in one blocking loop.
 * startGeocoding handles them one at a time in background tasks, where each finished task starts
 * the next and the callback hears once after the last. Both paths append to the same static list
 * and coordinate fields, and each run clears that list when it starts.
 */
package app.geocode;

import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.location.Location2;
import app.text.TextHelper;

public class Geocoder {

	/**
	 * Set by parseLocation to the last coordinates it read, and shared by every instance.
	 */
	public static double latitude;
	public static double longitude;

	/**
	 * An address whose reply had no usable result adds no entry, so positions here need not match
	 * the input list.
	 */
	public static ArrayList<Location> locations = new ArrayList<>();
	public ArrayList<Location2> addresses;
	public GeocodeCallback listener = null;

	/**
	 * The geocoding service's address, up to its query; a setting, so it can point elsewhere.
	 */
	public static String geocodeUrl = "https://maps.google.com/maps/api/geocode/json?";
	public int index = 0;


	/**
	 * Makes a network call for each address on the calling thread, so it blocks. Each query tries
	 * business name plus address first, then the address alone.
	 */
	public static ArrayList<Location> geocodeAll(ArrayList<Location2> locations) {
		Geocoder.locations.clear();
			for (int i = 0, l = locations.size(); i < l; i++) {
				System.out.println(TextHelper.startBuilder("Address LatLng ==>").append(locations.get(i)));
				JSONObject locationJSON = requestGeocode(locations.get(i).businessName + " " + locations.get(i).street + " " + locations.get(i).city + " " + locations.get(i).state,
						locations.get(i).street + " " + locations.get(i).city + " " + locations.get(i).state);
				parseLocation(locationJSON);
			}
		return Geocoder.locations;
	}


	/**
	 * Takes only the first result. A reply with no results, or an empty object from a failed
	 * request, throws JSONException here, so nothing is added and false is returned.
	 */
	public static boolean parseLocation(JSONObject jsonObject) {
		try {
			longitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
				.getJSONObject("geometry").getJSONObject("location")
				.getDouble("lng");
			latitude =  ((JSONArray)jsonObject.get("results")).getJSONObject(0)
				.getJSONObject("geometry").getJSONObject("location")
				.getDouble("lat");
			Location location = new Location("");
			System.out.println("Address LatLng 1111 ==>" + latitude + " ," + longitude);
			location.setLongitude(longitude);
			location.setLatitude(latitude);
			locations.add(location);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}


	/**
	 * On an IO error the body stays empty, parsing it throws, and the empty initial object is
	 * returned.
	 */
	public static JSONObject requestGeocode(String strAddress, String failAddress) {
		StringBuilder body = new StringBuilder();
		try {
			//build the url for geocoding google maps api
			strAddress = URLEncoder.encode(strAddress, "UTF-8");
			System.out.println("Address  JSON => " + strAddress);
			StringBuilder url = TextHelper.startBuilder(geocodeUrl)
				.append("address=").append(strAddress).append("&sensor=false&key=YOUR_API_KEY");
			//make the http post request to google maps geocoding api.
			HttpPost httppost = new HttpPost(url.toString());
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httppost);
			//read the results of the request as a stream into stringbuilder
			body = new StringBuilder();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			int ch;
			while ((ch = content.read()) != -1) {
				body.append((char) ch);
			}
		} catch (ClientProtocolException e) {
			System.out.println("Error in retriving lat and lng using google api ::::" + e);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Error in retriving lat and lng using google api exception ::::" + e);
			e.printStackTrace();
		}


		JSONObject jsonObject = new JSONObject();
		try {
			//create json object from the stringbuilder
			jsonObject = new JSONObject(body.toString());

			// retry once with the fallback address when the full one is not found; an empty
			// fallback ends the retries
			if (jsonObject.get("status").equals("ZERO_RESULTS") && failAddress != null && !failAddress.isEmpty()) {
				// Example: "Cafe 1 Main St Springfield IL" gives ZERO_RESULTS, so "1 Main St
				// Springfield IL" is tried with an empty fallback, which allows at most two
				// requests.
				return requestGeocode(failAddress, "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Needs at least one address, since the first task reads position 0. The listener must be set
	 * before the last task finishes.
	 */
	public void startGeocoding(ArrayList<Location2> addresses) {
		this.addresses = new ArrayList<>();
		this.addresses.addAll(addresses);
		index = 0;
		locations.clear();
		new GeocodeTask().execute();
	}

	public class GeocodeTask extends AsyncTask<Void,Void,JSONObject> {

		public Location2 address = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			System.out.println(TextHelper.startBuilder("Location Array List :::::").append(addresses));
			address = addresses.get(index);
		}

		@Override
		public JSONObject doInBackground(Void... params) {
			// No fallback address is passed, so an address that is not found is not retried.
			return requestGeocode(address.businessName + " " + address.street + " " + address.city + " " + address.state, "");
		}

		@Override
		public void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			parseLocation(jsonObject);
			// With three addresses, tasks run for indexes 0, 1 and 2, and only at index 2 is the
			// listener told. Requests never overlap.
			if(addresses.size()-1 == index) {
				listener.onLocationsFound(locations);
			} else  {
				index++;
				new GeocodeTask().execute();
			}
		}
	}


}
