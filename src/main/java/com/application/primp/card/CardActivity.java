/*
 * Collects payment card details for an appointment being booked, checks them, sends the booking
 * request and reacts to the server's replies. onCreate reads the booking choices from the
 * launching intent and prefills the form from the session. It also prepares a fingerprint key and,
 * when a security code was saved before, starts fingerprint authentication; success arrives in
 * onResult and runs validateAndSubmit. submitAppointment builds the expiry string, the card type
 * code and a start time for each service, then calls makeAppointment. Replies, fresh tokens and
 * timeouts arrive through two receivers that live from onCreate to onDestroy, and the
 * appointmentBooked flag decides whether a retry books again or only fetches the cancellation
 * policy.
 */
package com.application.primp.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.text.TextHelper;
import app.dialog.FingerprintAuthCallback;
import app.dialog.ResultListener;
import app.calendar.CalendarEvent;
import app.core.main.listener.CancelClickListener;
import app.core.main.listener.ConfirmClickListener;
import app.ui.DismissClickListener;
import app.helper.AlertHelper;
import app.helper.ConnectionChecker;
import app.helper.SessionStore;
import app.booker.request.BookerRequests;
import app.booker.response.SimpleResponseParser;
import app.storage.AppUtils;

import com.application.primp.R;
import com.application.primp.appointmentsummary.AppointmentSummaryActivity;
import com.application.primp.cancellation.CancellationActivity;
import com.application.primp.menu.MenuActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the call and continue buttons, and receives the fingerprint outcome
 * through ResultListener.
 */
public class CardActivity extends Activity implements View.OnClickListener ,ResultListener {

    public EditText securityCode;
    public EditText expiration;
    public EditText billingZip;
    public EditText cardNumber;
    public Spinner cardTypeSpinner;
    public Button continueButton;
    public Button callUsButton;
    public AlertHelper alert;
    public SessionStore session;
    public BookerRequests appointmentApi;
    /**
     * Card type code sent with the booking: 1 American Express, 2 Visa, 3 Master Card, 4 for
     * anything else. The codes follow the spinner order, so a stored code minus one is the spinner
     * index.
     */
    public int cardType;

    /**
     * Service selection, split on '!' in submitAppointment and sent as an array.
     */
    public String serviceChosen;
    public String serviceName;
    public String serviceType;
    /**
     * Minutes per service, '!'-separated in the same order as serviceChosen; these offsets produce
     * the later entries of dateStrings.
     */
    public String serviceDuration;
    public String day;
    public String time;
    public String note;
    public String timeFormatted;
    public String locationChosen;
    public String locationName;
    public String locationDisplay;
    public String timeArray;
    public String dayFormatted;

    public ConnectionChecker networkChecker;
    public Boolean hasInternet=false;

    /**
     * Start time sent for each service: slot 0 is the chosen time, and each later slot adds the
     * durations before it.
     */
    public String [] dateStrings;
    /**
     * Filled only by loadCachedEvents from the private 'KEYevents' file.
     */
    public ArrayList<CalendarEvent> events = new ArrayList<>();
    /**
     * Set once a makeAppointment reply names this location and customer. After that, token
     * broadcasts no longer rebook, and the timeout retry fetches the cancellation policy instead.
     */
    public Boolean appointmentBooked=false;

    /**
     * The 'MyAppSettings' file, which holds the saved security code used for fingerprint fill-in.
     * It is a different file from 'bloPreferences', which the token receiver writes.
     */
    public SharedPreferences preferences;

    public static final int defaultFlag = 0;

    /**
     * Last policy text received; stays empty until a successful getPolicy reply carries text other
     * than 'null'.
     */
    public String cancellationPolicy="";
    
    public FingerprintManager fingerprintManager;
    /**
     * Assigned only when the device passes all four fingerprint checks in onCreate; otherwise it
     * stays null.
     */
    public KeyStore keyStore;

    /**
     * Handles token broadcasts: a new access token is stored and the pending booking is retried,
     * and a timeout opens the retry dialog.
     */
    public final BroadcastReceiver tokenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)

        {
            SharedPreferences preferences = context.getSharedPreferences("bloPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // With no stored flag, debug output defaults to on.
            if(preferences.getBoolean("isDebug", true)) {
                System.out.println("We received a token");
            }

            if (intent.getExtras().containsKey("access_token")) {
                String accessToken = intent.getExtras().getString("access_token");
                // commit writes synchronously, so the token is on disk before the booking is
                // retried below.
                editor.putString("access", accessToken);
                editor.commit();

                // Retries only while no booking has succeeded, so a late token cannot book the
                // same slot twice.
                if (!appointmentBooked) {
                    submitAppointment();
                }

            } else if (intent.getExtras().containsKey("timeout")) {
                if(preferences.getBoolean("isDebug", true)) {
                    System.out.println("timeout received");
                }
                showTimeoutDialog();

            }
        }
    };


    /**
     * Dispatches server replies by which extra the broadcast carries: 'getPolicy',
     * 'makeAppointment' or 'timeout'. Only the first key found is handled.
     */
    public final BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)

        {

            if(session.isDebug()){
                System.out.println("Cancellation receiver : We received something");
            }

            if (intent.getExtras().containsKey("getPolicy")) {

                if(session.isDebug()){
                    System.out.println(" status from policy "+"\n  ");
                }

                String message=intent.getExtras().getString("getPolicy");

                JSONObject object = AppUtils.parseJson(message);
                try {
                    String status = object.getString("IsSuccess");

                    // The raw text is checked before IsSuccess, so an expired-token reply takes
                    // this branch whatever its status. Here only a new progress dialog and request
                    // object are created.
                    if (message.contains("invalid access token")) {
                        alert.progressMessage = "Registering new access token...";
                        appointmentApi = new BookerRequests(alert.createProgressDialog());
                    } else if (!status.matches("true")) {
                        alert.title = "Error";
                        alert.message = "An error occurred while retrieving cancellation policy";
                        alert.showAlert(context);
                    }
                    else {
                        try {
                            JSONObject policy = object.getJSONObject("CancellationPolicy");
                            String policyText = policy.getString("CancellationPolicyText");

                            // The server can send the literal text 'null'. In that case nothing is
                            // cached and the stored policy time is not updated.
                            if (!policyText.matches("null")) {
                                cancellationPolicy = policy.getString("CancellationPolicyText");

                                try {
                                    if (session.isDebug()) {
                                        System.out.println(" save cache");
                                    }
                                    // Cached under 'KEYcancellation'. A write failure is only
                                    // logged, and the timestamp below is still saved.
                                    AppUtils.saveObject(CardActivity.this, "KEYcancellation", cancellationPolicy);
                                } catch (IOException e) {
                                    if (session.isDebug()) {
                                        e.printStackTrace();
                                    }
                                }
                                // Stored in the month/day/year hour:minute form built by
                                // currentTimestamp.
                                session.saveCancellationTime(currentTimestamp());

                            }
                            } catch (JSONException e) {
                            if (session.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (JSONException e) {
                    if (session.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }

           else if (intent.getExtras().containsKey("makeAppointment")) {

                if(session.isDebug()){
                    System.out.println(" status from make appointment "+"\n  ");
                }
                SimpleResponseParser parser=new SimpleResponseParser();

                String msg = intent.getExtras().getString("makeAppointment");

                parser.parseResponse(msg);
                // Success is judged by the raw reply containing both the chosen location id and
                // the customer id, not by a status field.
                if(msg.contains(locationChosen)&&msg.contains(session.getCustomerId())) {
                    appointmentBooked=true;
                    session.setLocationId(locationChosen);

                    // Card details echoed in the reply are copied into the session, which onCreate
                    // later uses to prefill the form. A missing field skips the remaining fields
                    // silently, but the booking still counts and the calendar prompt still
                    // appears.
                    JSONObject object = AppUtils.parseJson(msg);
                    try {
                        JSONObject payment = object.getJSONObject("AppointmentPayment");
                        JSONObject creditCard = payment.getJSONObject("CreditCard");
                        JSONObject type =creditCard.getJSONObject("Type");
                        String cardId = type.getString("ID");
                        String cardName = type.getString("Name");
                        String cardNumber = creditCard.getString("Number");
                        String expiryDate = creditCard.getString("ExpirationDate");
                        String zipCode = creditCard.getString("BillingZip");

                        session.setCreditCard(cardId,cardName,cardNumber,expiryDate,zipCode);


                    } catch (JSONException e) {}

                    showConfirmDialog(context,"Would you like to add this appointment to your calendar?");


                }
                else {
                    // A reply that lacks the location or customer id leaves appointmentBooked
                    // false, so a later token or retry books again.
                    alert.title="Error";
                    alert.message="The dates from the server are incorrect.";
                    alert.showAlert(context);
                }


                }
            else if (intent.getExtras().containsKey("timeout")) {
                if(session.isDebug()){
                    System.out.println("timeout received");
                }
                showTimeoutDialog();

            }
        }
    };

    /**
     * Passes six display values to the summary screen and closes this one. The later
     * CancellationActivity extras such as TIME_ARRAY are not forwarded.
     */
    public static void openAppointmentSummary(CardActivity c)
    {
        Intent myIntent = new Intent(c, AppointmentSummaryActivity.class);
        myIntent.putExtra("LOCATION_NAME",c.locationName);
        myIntent.putExtra("LOCATION_USER_DISPLAY",c.locationDisplay);
        myIntent.putExtra("SERVICE_NAME",c.serviceName);
        myIntent.putExtra("DAY",c.day);
        myIntent.putExtra("TIME_FORMATTED", c.timeFormatted);
        myIntent.putExtra("NOTE",c.note);

        c.finish();
        c.startActivity(myIntent);

    }
    /**
     * Replaces events with the serialized list in the private 'KEYevents' file; failures are only
     * logged when debugging.
     */
    public void loadCachedEvents() {

        try {
            if (session.isDebug()) {
                System.out.println(" retreive cache events");
            }

            // openFileInput throws before events is cleared, so a missing file leaves the current
            // list untouched. A file that opens but fails to deserialize also fails before the
            // clear.
            FileInputStream fis = openFileInput("KEYevents");

            ObjectInputStream ois = new ObjectInputStream(fis);
            List<CalendarEvent> savedEvents = (List<CalendarEvent>) ois.readObject();
            events.clear();
            if (savedEvents.size() > 0) {
                for (CalendarEvent event : savedEvents) {
                    // Each event is rebuilt from its date, time, appointment date and id instead
                    // of the deserialized object being kept.
                    events.add(new CalendarEvent(event.date, event.time, event.appointmentDate, event.eventId));
                }
            }

        } catch (IOException e) {
            if (session.isDebug()) {
                e.printStackTrace();
            }

        } catch (ClassNotFoundException e) {
            if (session.isDebug()) {
                e.printStackTrace();
            }

        }

    }
    /**
     * Turns the form and booking choices into a makeAppointment call. It is reached from
     * validateAndSubmit, from the token receiver, and from the timeout retry before a booking
     * succeeds; the last two skip validation.
     */
    public void submitAppointment() {


        String[] serviceDurations;
        String[] serviceSplits;

        serviceSplits = serviceChosen.split("!");

        String expirationDate;

        // A slash means month/year input, which is turned into an ISO-style timestamp; any other
        // text is sent as typed.
        if (expiration.getText().toString().contains("/")) {
            String newDate = expiration.getText().toString();
            Calendar expiryCalendar = Calendar.getInstance();
            String parts[] = newDate.split("/"); // month and year parts
            expiryCalendar.set(Calendar.MINUTE, 0);
            expiryCalendar.set(Calendar.HOUR_OF_DAY, 0);
            // Day 1 at midnight: only month and year reach the formatted string.
            expiryCalendar.set(Calendar.DAY_OF_MONTH, 1);

            // Calendar months are zero-based, so '05' sets month 4, which is May.
            expiryCalendar.set(Calendar.MONTH, (Integer.valueOf(parts[0]) - 1)); // put month into Calendar
            // The year keeps the first two digits of the current year and appends the first two
            // typed digits. For '05/27' in a year starting with 20, the result is 2027.
            if(parts[1].length()==2||parts[1].length()==3){
                // short year: prefix it with the current century
                expiryCalendar.set(Calendar.YEAR, Integer.parseInt(Integer.toString(expiryCalendar.get(Calendar.YEAR)).substring(0,2)+parts[1].substring(0, 2)));
            }
            else {
                // A four-digit year such as '05/2027' is used as typed.
                expiryCalendar.set(Calendar.YEAR, Integer.parseInt(parts[1])); // put year into Calendar
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            // For '05/27' this gives '2027-05-01T00:00:00+00:00'.
            expirationDate = format.format(expiryCalendar.getTime()) + "T00:00:00+00:00";



        } else {
            System.out.println("Card Expiry Date no expirationDate =>");
            // validateAndSubmit rejects text without a slash, so only the token receiver and
            // timeout retry can reach this branch.
            expirationDate = expiration.getText().toString();
        }

        TextHelper.printLine("Card Expiry Date expirationDate method =>", expirationDate, System.out);

        // Matching runs in spinner order, and the first name found picks the code; 'Discover'
        // falls through to 4.
        if (cardTypeSpinner.getSelectedItem().toString().contains("American Express")) {
            cardType = 1 ;
        } else if (cardTypeSpinner.getSelectedItem().toString().contains("Visa")) {
            cardType = 2 ;
        } else if (cardTypeSpinner.getSelectedItem().toString().contains("Master Card")) {
            cardType = 3 ;
        } else {
            cardType = 4 ;
        }


        // With '30!45', serviceDurations has two entries, so dateStrings gets two slots.
        serviceDurations = serviceDuration.split("!");
        dateStrings = new String[serviceDurations.length];
        dateStrings[0] = time;
       
        System.out.println(TextHelper.startBuilder(":: GMT :: ").append(time).toString());

        try {
            int i;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT" + time.subSequence(12, 19)));
            calendar.setTimeInMillis(Long.parseLong((String) time.subSequence(12, 19)));

            // Runs one fewer times than there are durations, because the last service's duration
            // only marks its end. With '30!45', slot 1 is the start plus 30 minutes, and 45 is
            // never added. The additions accumulate, so a third slot would sit at the start plus
            // 30 plus 45.
            for (i = 0; i < serviceDurations.length - 1; i++) {
                calendar.add(Calendar.MINUTE, Integer.parseInt(serviceDurations[i]));
                // Each slot uses the millisecond value after the additions, followed by the same
                // seven characters of time that the zone was taken from.
                dateStrings[i + 1] = "/Date(" + calendar.getTimeInMillis() + "-" + time.subSequence(12, 19);
                System.out.println("VALUE" + dateStrings[i + 1] + calendar.getTime());
            }


        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Connectivity is checked again on every submit, so a retry after the network returns can
        // succeed.
        networkChecker = new ConnectionChecker(getApplicationContext());
        hasInternet = networkChecker.isConnected();

        if (hasInternet) {

            // The booking sends the session id as its token, while the timeout retry's policy
            // request sends session.getAccessToken().
            String accessToken = session.getSessionId();

            try {

                alert.progressMessage="Registering  appointment...";
                appointmentApi = new BookerRequests(alert.createProgressDialog());

                // The card fields are trimmed, but the spinner label is sent untrimmed alongside
                // its numeric code.
                appointmentApi.makeAppointment(billingZip.getText().toString().trim(), expirationDate, cardNumber.getText().toString().trim(), cardType, cardTypeSpinner.getSelectedItem().toString(), securityCode.getText().toString().trim(), session.getFirstName(), session.getCustomerId(), session.getLastName(), session.getEmail(), session.getPhone(), dateStrings, serviceSplits, accessToken, locationChosen, note);

            } catch (JSONException e) {

                if (session.isDebug()) {
                    e.printStackTrace();
                }
            }

        } else {

            alert.title="No Internet Connection";
            alert.message="You don't have internet connection.";
            alert.showAlert(this);

        }


    }

    /**
     * Validates the card form and then saves the security code before booking. The fingerprint
     * path runs through here too, using the saved code.
     */
    public void validateAndSubmit() {
        
        // An empty security code is filled from the saved one, which lets a fingerprint success
        // submit without retyping it.
        if(preferences.getString("security_code",null)!=null && TextHelper.matchesText(securityCode, "")){
            securityCode.setText(preferences.getString("security_code",""));
        }

        // Checks run in order, and only the first failing one shows its message.
        if (TextHelper.matchesText(cardNumber, "") || TextHelper.matchesText(securityCode, "") || TextHelper.matchesText(expiration, "") || TextHelper.matchesText(billingZip, "")) {
            alert.title="Error";
            alert.message="You have to fill all fields!";
            alert.showAlert(this);
        } else if(expiration.getText().toString().length() < 5 || expiration.getText().toString().length() > 8){
            alert.title="Error";
            alert.message="A valid date must be DD/YY or DD/YYYY!";
            alert.showAlert(this);
        }
        else if(cardNumber.getText().toString().length() < 14 || cardNumber.getText().toString().length() > 17){
            alert.title="Error";
            alert.message="The card number is not correct!";
            alert.showAlert(this);
        }
        else if(!expiration.getText().toString().contains("/")){
            alert.title="Error";
            alert.message="The expiration date is not correct!";
            alert.showAlert(this);
        }
        else if(TextHelper.matchesText(securityCode, "")){
            alert.title="Error";
            alert.message="Please fill the security code!";
            alert.showAlert(this);
        } else {
            // The trimmed code is saved before booking, and its presence makes the next onCreate
            // start fingerprint authentication.
            SharedPreferences.Editor editor=preferences.edit();
            editor.putString("security_code",securityCode.getText().toString().trim());
            editor.commit();
            submitAppointment();

        }

    }



    /**
     * Sets up the optional fingerprint key, registers both receivers, reads the booking extras,
     * builds the form and prefills it from the session. It then arms the expiry auto-format and
     * schedules fingerprint authentication.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        preferences = getSharedPreferences("MyAppSettings", MODE_PRIVATE);


        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

        // The key is generated only when the device has fingerprint hardware, at least one
        // enrolled fingerprint and a secure lock screen.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {

                        // A keystore lookup failure is only printed; keyStore then stays null and
                        // the load call below fails.
                        try {
                            keyStore = KeyStore.getInstance("AndroidKeyStore");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        KeyGenerator keyGenerator;
                        try {
                            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                        } catch (NoSuchAlgorithmException |
                                NoSuchProviderException e) {
                            // A missing generator aborts onCreate with a RuntimeException.
                            throw new RuntimeException("Failed to get KeyGenerator instance", e);
                        }

                        try {
                            // load(null) initialises the Android keystore, which takes no stream
                            // or password.
                            keyStore.load(null);
                            // Asks for an AES key for encryption and decryption in CBC mode with
                            // PKCS7 padding, usable only after the user authenticates.
                            keyGenerator.init(new
                                    KeyGenParameterSpec.Builder("androidHive",
                                    KeyProperties.PURPOSE_ENCRYPT |
                                            KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setUserAuthenticationRequired(true)
                                    .setEncryptionPaddings(
                                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                    .build());
                            keyGenerator.generateKey();
                        } catch (NoSuchAlgorithmException |
                                InvalidAlgorithmParameterException
                                | CertificateException | IOException exc) {
                            throw new RuntimeException(exc);
                        }

            }

        // Must exist before the receivers are registered, because both read it when a broadcast
        // arrives.
        session = new SessionStore(this.getApplicationContext());

        registerAppReceiver(tokenReceiver, new IntentFilter("com.application.blo.network.TOKEN"));
        registerAppReceiver(messageReceiver, new IntentFilter("com.application.blo.network.MESSAGE"));

        Intent intent = getIntent();

        // getExtras() must be non-null here. The same 13 keys are passed back by previousPage.
        timeArray = intent.getExtras().getString("TIME_ARRAY");
        locationChosen = intent.getExtras().getString("LOCATION_CHOOSED");
        locationName = intent.getExtras().getString("LOCATION_NAME");
        locationDisplay = intent.getExtras().getString("LOCATION_USER_DISPLAY");
        serviceChosen = intent.getExtras().getString("SERVICE_CHOOSED");
        serviceName = intent.getExtras().getString("SERVICE_NAME");
        serviceType = intent.getExtras().getString("SERVICE_TYPE");
        serviceDuration = intent.getExtras().getString("SERVICE_DURATION");
        day = intent.getExtras().getString("DAY");
        dayFormatted = intent.getExtras().getString("DAY_FORMATTED");
        time = intent.getExtras().getString("TIME");
        timeFormatted = intent.getExtras().getString("TIME_FORMATTED");
        note = intent.getExtras().getString("NOTE");

        callUsButton = findViewById(R.id.button_callus);
        callUsButton.setOnClickListener(this);
        callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

        cardTypeSpinner = findViewById(R.id.card_type);

        // The order must match the cardType codes 1 to 4, because the prefill subtracts one from
        // the stored code.
        String[] items = new String[]{"American Express", "Visa", "Master Card", "Discover"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_spinner, items);
        cardTypeSpinner.setAdapter(adapter);

        continueButton = findViewById(R.id.card_continue_button);
        continueButton.setOnClickListener(this);
        continueButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));


        Button cancel = findViewById(R.id.card_cancel_button);
        cancel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));

        cardNumber = findViewById(R.id.card_number);
        securityCode = findViewById(R.id.security_code);
        expiration = findViewById(R.id.expiration);
        billingZip = findViewById(R.id.billing_zip);
        alert=new AlertHelper(this);

        // A stored card type means card details were saved from an earlier reply, so the form is
        // prefilled.
        if (session.getCardType() != null) {
            System.out.println(TextHelper.startBuilder("SPINNER ").append(session.getCardType()).toString());

            // A stored type of '3' selects index 2, Master Card. A non-numeric value throws
            // NumberFormatException.
            cardTypeSpinner.setSelection(Integer.parseInt(session.getCardType()) - 1);

            // stored expiry carries the milliseconds at characters 6..19
            String value = session.preferences.getString("ccexpiry", null);
            Calendar calendar = Calendar.getInstance();
            if(session.isDebug()){
            System.out.println(value.subSequence(6,19));
            }
            // The value is shown as MM/yyyy, which is seven characters. These setText calls run
            // before the watcher below is attached, so they do not move focus.
            calendar.setTimeInMillis(Long.parseLong((String) value.subSequence(6,19)));
            String date = (String) DateFormat.format("MM/yyyy", calendar);

            expiration.setText(date);
            billingZip.setText(session.preferences.getString("cczip", null));
            // Only when the session id equals the access token is the number shown alone.
            // Otherwise, a stored number longer than two characters also puts '***' in the
            // security code field.
            if (session.getSessionId().matches(session.getAccessToken())) {

                cardNumber.setText(session.getCardNumber());
                System.out.println("EQUAL TOKEN");

            } else {

                cardNumber.setText(session.getCardNumber());
               if(session.getCardNumber().length() > 2){
                securityCode.setText("***");
                }


            }
        }


        // Formats the expiry as the user types and moves on to the billing zip when it is
        // complete.
        expiration.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // At two characters the slash is appended and the cursor placed after it. setText
                // calls this watcher again, but length 3 matches no branch, so there is no loop.
                if (expiration.getText().toString().length() == 2) {
                    expiration.setText(expiration.getText().toString() + "/");
                    expiration.setSelection(3);

                }
                // Seven characters, such as '05/2027', complete MM/YYYY, so focus moves to the
                // billing zip with the cursor at its end.
                if (expiration.getText().toString().length() == 7) {
                    billingZip.requestFocus();
                    billingZip.setSelection(billingZip.getText().toString().length());
                }

                // Longer text is cut to seven characters. The re-entrant call then has length 7
                // and requests the same focus again.
                if (expiration.getText().toString().length() > 7) {
                    expiration.setText(expiration.getText().toString().substring(0, 7));
                    billingZip.requestFocus();
                    billingZip.setSelection(billingZip.getText().toString().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

            // Fingerprint login is offered only after a security code has been saved by a previous
            // submit.
            if(preferences.getString("security_code",null)!=null){

                // Starts after a one-second delay on the main thread; any failure, such as a null
                // fingerprintManager, is only printed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            @SuppressLint("MissingPermission") FingerprintManager.CryptoObject
                                    cryptoObject = new
                                    FingerprintManager.CryptoObject((Cipher) null);
                            FingerprintAuthCallback callback = new FingerprintAuthCallback(CardActivity.this);
                            // This activity is also passed as the listener, so the outcome returns
                            // through onResult.
                            callback.startAuthentication(fingerprintManager, cryptoObject, CardActivity.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },1000);


            }
    }

    /**
     * On API 33 and later, both receivers are registered as not exported. Earlier versions require
     * senders to hold AppUtils.RECEIVER_PERMISSION.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter, AppUtils.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * A successful fingerprint check runs the same validation and submit as the continue button; a
     * failure does nothing.
     */
    @Override
    public void onResult(boolean result) {
        if(result){
            validateAndSubmit();
        }
    }

    /**
     * Builds the policy cache time as month/day/year hour:minute with no zero padding.
     */
    public String currentTimestamp() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int day = now.get(Calendar.DAY_OF_MONTH);
        // HOUR is on a 12-hour clock with no AM/PM, so 14:05 and 02:05 both end in '2:5'.
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);

        // month/day/year hour:minute
        StringBuilder dateStringBuilder = new StringBuilder().append(month).append("/").append(day).append("/").append(year).append(" ").append(hour).append(":")
                .append(minute);
        return dateStringBuilder.toString();
    }

    /**
     * Asks whether to add the booked appointment to the calendar. The Yes and No handlers receive
     * this activity and the dialog, and the dialog cannot be dismissed by touching outside it.
     */
    public void showConfirmDialog(final Context context, String message) {


        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_window);

        dialog.setCanceledOnTouchOutside(false);
        TextView text = dialog.findViewById(R.id.message1);
        text.setText(message);

        Button b1 = dialog.findViewById(R.id.positiveButton);
        b1.setText("Yes");
        b1.setOnClickListener(new ConfirmClickListener(this, dialog,context));



        Button b2 =  dialog.findViewById(R.id.negativeButton);
        b2.setText("No");
        b2.setOnClickListener(new CancelClickListener(this, dialog));


        dialog.show();

    }

    /**
     * Shows a titled message whose only button hands the dialog to DismissClickListener.
     */
    public void showAlertDialog(String title, String message,Context c){

        final Dialog dialog = new Dialog(c);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle(title);

        dialog.setCanceledOnTouchOutside(false);
        TextView text = dialog.findViewById(R.id.message1);
        text.setText(message);

        Button b1 = dialog.findViewById(R.id.positiveButton);
        b1.setText("OK");
        b1.setOnClickListener(new DismissClickListener(this, dialog));



        dialog.show();
    }
    /**
     * Offers to retry after a request timeout. Before a booking succeeds the retry resubmits;
     * after it, the retry only fetches the cancellation policy for the chosen location.
     */
    public void showTimeoutDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_window);
        dialog.setTitle("Network error");
        dialog.setCanceledOnTouchOutside(false);
        TextView text =  dialog.findViewById(R.id.message1);
        text.setText("Request timeout");

        Button b1 = dialog.findViewById(R.id.positiveButton);
        b1.setText("RETRY");
        b1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                dialog.dismiss();
                // appointmentBooked keeps a retry from booking the same appointment twice.
                if(!appointmentBooked) {
                    submitAppointment();
                }
                else{
                    networkChecker = new ConnectionChecker(getApplicationContext());
                    hasInternet = networkChecker.isConnected();

                    if (hasInternet) {

                        // Uses the stored access token, not the session id that the booking
                        // request sends.
                        String accessToken = session.getAccessToken();
                        alert.progressMessage = "Please wait until the cancellation policy is retrieved..";
                        appointmentApi = new BookerRequests(alert.createProgressDialog());
                        appointmentApi.getPolicy(locationChosen,accessToken);


                    } else {
                        alert.title = "No Internet Connection";
                        alert.message= "You don't have internet connection.";
                        alert.showAlert(CardActivity.this);

                    }
                }
            }
        });


        Button b2 =  dialog.findViewById(R.id.negativeButton);
        b2.setText("CANCEL");
        b2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Closes this screen and opens the main menu, discarding the entered card details.
     */
    public void mainPage(View v) {

        Intent myIntent = new Intent(this, MenuActivity.class);
        this.finish();
        this.startActivity(myIntent);

    }

    /**
     * Left empty so the back key does nothing; leaving the screen goes through mainPage,
     * previousPage or the booking flow.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_callus:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Opens the dialer with the number already filled in, without placing the call.
                intent.setData(Uri.parse("tel:15555550100"));
                this.startActivity(intent);
                break;

            case R.id.card_continue_button:

                // The continue button runs the same path as a successful fingerprint check.
                validateAndSubmit();

                break;

        }
    }

    /**
     * Fills the options menu from the register menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    /**
     * Unregisters both receivers registered in onCreate; unregistering one that was never
     * registered would throw.
     */
    @Override
    public void onDestroy() {

        unregisterReceiver(tokenReceiver);
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }


    /**
     * Returns to the cancellation screen and sends back all 13 values this screen was given, so
     * that screen can show the same booking again.
     */
    public void previousPage(View v) {

        Intent myIntent = new Intent(this, CancellationActivity.class);
        myIntent.putExtra("TIME_ARRAY",timeArray);
        myIntent.putExtra("LOCATION_CHOOSED",locationChosen);
        myIntent.putExtra("LOCATION_NAME",locationName);
        myIntent.putExtra("LOCATION_USER_DISPLAY",locationDisplay);
        myIntent.putExtra("SERVICE_CHOOSED",serviceChosen);
        myIntent.putExtra("SERVICE_NAME",serviceName);
        myIntent.putExtra("SERVICE_TYPE",serviceType);
        myIntent.putExtra("SERVICE_DURATION",serviceDuration);
        myIntent.putExtra("DAY",day);
        myIntent.putExtra("DAY_FORMATTED",dayFormatted);
        myIntent.putExtra("TIME", time);
        myIntent.putExtra("TIME_FORMATTED", timeFormatted);
        myIntent.putExtra("NOTE",note);
        this.finish();
        this.startActivity(myIntent);
    }
}
