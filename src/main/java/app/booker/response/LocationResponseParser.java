/*
 * Converts a locations JSON response into Location2 objects, reading each Results entry through
 * its Address and Country objects. It also extracts the error and success fields, returning "ok"
 * on success and errorMessage otherwise. When sort is set before parsing, the list is then ordered
 * by country, state, city and business name with LocationComparator. Locations pile up in the list
 * across calls.
 */
package app.booker.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.location.Location2;
import app.storage.AppUtils;
import app.text.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationResponseParser {

	public ArrayList<Location2> locations = new ArrayList<Location2>();
	public JSONArray results = null;


	public String errorMessage = "Unknown error";
	public Boolean success = false;

	/**
	 * Must be set before parseLocations; sorting runs once, after every entry has been added.
	 */
	public Boolean sort = false;

	public String parseLocations(String locationsJSONResp) {
		JSONObject jsonLocations = null;
		TextHelper.printLine("Loc length json 1111 ==> ", locationsJSONResp, System.out);
		
		if (locationsJSONResp != null && locationsJSONResp != "") {
		
			jsonLocations = AppUtils.parseJson(locationsJSONResp);
		}
		if (jsonLocations != null) {
			System.out.println("Loc length json ==> "
					+ jsonLocations);
			try {
				results = jsonLocations.getJSONArray("Results");
				System.out.println("Loc length "+results.length());
				for (int j = 0; j < results.length(); j++) {
					JSONObject c = results.getJSONObject(j);
					// a location that can't be read is skipped, and the others are still listed
					try {

					JSONObject jsonAddress = c.getJSONObject("Address");
					JSONObject jsonCountry = jsonAddress.getJSONObject("Country");

					// This print also reads Country.ID as an int, so an entry without a numeric ID
					// throws here and is skipped, even though Location2 does not use it.
					System.out.println(" current country id "+jsonCountry.getInt("ID")
					+" user country id " +jsonCountry.getString("Name")+
					jsonAddress.getString("City")
							+ c.getString("BusinessName")+ " id"+ c.getString("ID"));

					locations.add(new Location2(
							jsonAddress.getString("Street1"), c.getString("ID"), jsonCountry.getString("Name"),
							jsonAddress.getString("State"), jsonAddress.getString("City"),
							c.getString("BusinessName"), c.getString("Phone"), 0L));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A missing Results array throws before this line, so no sort happens in that
				// case.
				if (sort)
					Collections.sort(locations, new LocationComparator());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				jsonLocations.getString("TotalResultsCount");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Text anywhere in the response matching this phrase sets the fixed message; otherwise
			// a present ErrorMessage field replaces the "Unknown error" default.
			if (locationsJSONResp.contains("invalid access token"))
				errorMessage = "invalid access token";
			else {
				try {
					errorMessage = jsonLocations.getString("ErrorMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				success = jsonLocations.getBoolean("IsSuccess");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (success)
			return "ok";
		else
			return errorMessage;

	}

	/**
	 * Compares country, state, city and business name in that order with String.compareTo,
	 * reducing the first nonzero result to -1 or 1. With equal country and state, cities "Austin"
	 * and "Boston" give -1.
	 */
	public class LocationComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {

			Location2 l1 = (Location2) obj1;
			Location2 l2 = (Location2) obj2;

			int country = l1.country.compareTo(l2.country);

			int state = l1.state.compareTo(l2.state);

			int city = l1.city.compareTo(l2.city);

			int location = l1.businessName.compareTo(l2.businessName);

			if (country < 0)
				return -1;
			else if (country > 0)
				return 1;
			else if (state < 0)
				return -1;
			else if (state > 0)
				return 1;
			else if (city < 0)
				return -1;
			else if (city > 0)
				return 1;
			else if (location < 0)
				return -1;
			else if (location > 0)
				return 1;
			else
				return 0;
		}
	}
}
