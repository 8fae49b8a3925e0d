/*
 * Answers two kinds of questions through system services taken from the stored context: whether an
 * active network is connected, and whether the GPS or network location provider is on.
 */
package app.helper;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and which location providers are on.
 */
public class ConnectionChecker {

    public Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case reads as
        // offline instead of throwing.
        return info != null && info.isConnected();
    }

    public boolean isGpsEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Both provider checks go through here, and each call looks up the LocationManager again.
     */
    private boolean isProviderEnabled(String provider) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
    }
}
