/*
 * Receives the coordinates gathered once a geocoding run finishes its last address.
 */
package app.geocode;

import android.location.Location;

import java.util.ArrayList;

public interface GeocodeCallback {

	public void onLocationsFound(ArrayList<Location> locations);

}
