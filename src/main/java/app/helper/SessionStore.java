package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's session and settings, kept in the "bloPreferences" shared preferences: tokens, the
 * signed-in customer, the saved card and the cache times.
 */
public class SessionStore {

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public boolean isDebug() {
        return preferences.getBoolean("isDebug", true);
    }

    /**
     * The booking API's address, ending in "/"; the "baseUrl" setting points the app elsewhere.
     */
    public String getBaseUrl() {
        return preferences.getString("baseUrl", "https://api.booker.com/v5/");
    }

    public String getAccessToken() {
        return preferences.getString("access", null);
    }

    public void setAccessToken(String token) {
        editor.putString("access", token).commit();
    }

    /**
     * The access token the customer signed in with.
     */
    public String getSessionId() {
        return preferences.getString("sessionId", null);
    }

    public void setSessionId(String sessionId) {
        editor.putString("sessionId", sessionId).commit();
    }

    public String getCustomerId() {
        return preferences.getString("customerId", null);
    }

    public void setCustomerId(String customerId) {
        editor.putString("customerId", customerId).commit();
    }

    public void setLocationId(String locationId) {
        editor.putString("location", locationId).commit();
    }

    public void setCustomerInfo(String firstName, String lastName, String email, String phone) {
        editor.putString("firstName", firstName).putString("lastName", lastName)
                .putString("email", email).putString("phone", phone).commit();
    }

    public String getFirstName() {
        return preferences.getString("firstName", null);
    }

    public String getLastName() {
        return preferences.getString("lastName", null);
    }

    public String getEmail() {
        return preferences.getString("email", null);
    }

    public String getPhone() {
        return preferences.getString("phone", null);
    }

    public String getCustomerName() {
        return getFirstName() + " " + getLastName();
    }

    /**
     * Saves the card the customer last paid with; the expiry is the server's "/Date(millis)/" form.
     */
    public void setCreditCard(String typeId, String typeName, String number, String expiry, String zip) {
        editor.putString("cctype", typeId).putString("ccname", typeName).putString("ccnumber", number)
                .putString("ccexpiry", expiry).putString("cczip", zip).commit();
    }

    public String getCardType() {
        return preferences.getString("cctype", null);
    }

    public String getCardNumber() {
        return preferences.getString("ccnumber", null);
    }

    public String getSavedPassword() {
        return preferences.getString("password", null);
    }

    public void savePassword(String password) {
        editor.putString("password", password).commit();
    }

    /**
     * When the locations were last fetched or read from the cache, as "M/d/yyyy H:m".
     */
    public String getLastUpdate() {
        return preferences.getString("lastUpdate", null);
    }

    public void setLastUpdate(String time) {
        editor.putString("lastUpdate", time).commit();
    }

    public String getCancellationTime() {
        return preferences.getString("cancellationTime", null);
    }

    public void saveCancellationTime(String time) {
        editor.putString("cancellationTime", time).commit();
    }

    /**
     * Whether a customer is signed in.
     */
    public boolean isValid() {
        return getCustomerId() != null;
    }
}
