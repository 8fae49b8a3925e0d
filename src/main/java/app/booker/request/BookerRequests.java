/*
 * Builds and sends the app's requests to the appointment web service. Every public method stores
 * an action label in currentAction, and most build a JSON body with JSONStringer and assign it to
 * client.requestBody. Each then calls executePost, executePut or executeGet with the SessionStore
 * base URL plus an endpoint path. The body reaches the client through that shared field rather
 * than as an argument, so it is assigned before the execute call. The next request on the same
 * instance replaces both the body and the label. Most prints depend on SessionStore's debug flag,
 * but a few run in every mode.
 */
package app.booker.request;

import android.app.ProgressDialog;
import android.util.Log;

import app.helper.SessionStore;
import app.text.TextHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONStringer;

public class BookerRequests {

    /**
     * Static, so all instances share one SessionStore; each constructor call replaces it with one
     * built from the newest dialog's context.
     */
    public static SessionStore settings;
    /**
     * Each request method writes its body here and then calls one of the client's execute methods,
     * which receive only the URL and the action label.
     */
    public ApiRequest client;
    /**
     * Passed to the client alongside the URL; every request method overwrites it before sending.
     */
    public String currentAction;

    /**
     * The dialog feeds both the client and, through getContext, the session store, so a null
     * dialog fails here with a NullPointerException.
     */
    public BookerRequests(ProgressDialog pd) {

        client = new ApiRequest(pd);
        settings = new SessionStore(pd.getContext());
    }

    /**
     * Posts to the token endpoint; unlike the other POST methods it assigns no requestBody first.
     * The response print after the call runs in every mode, while the URL print depends on debug.
     */
    public void getToken() throws JSONException {
        currentAction = "getToken";
        if (settings.isDebug())
            System.out.println(settings.getBaseUrl() + "auth/connect/token");
        client.executePost(settings.getBaseUrl() + "auth/connect/token", currentAction);
        System.out.println("Get Access Token Response ==>");
        if (settings.isDebug())
            System.out.println("Request sent to server, awaiting reply token ");
    }

    /**
     * Sends a GET with everything in the URL and no body: the location id in the path, then
     * access_token and returnAsHtml=false in the query. For locationId "12" the path is
     * customer/location/12/cancellation_policy?access_token=<token>&returnAsHtml=false. The debug
     * print shows this path without the base URL.
     */
    public void getPolicy(String locationId, String accessToken) {
        currentAction = "getPolicy";
        if (settings.isDebug())
            System.out.println(("customer/location/" + locationId + "/cancellation_policy?access_token=") + accessToken + "&returnAsHtml=false");
        client.executeGet(settings.getBaseUrl() + ("customer/location/" + locationId + "/cancellation_policy?access_token=") + accessToken + "&returnAsHtml=false", currentAction);
        if (settings.isDebug())
            System.out.println("Request sent to server, awaiting reply  ");
    }


    /**
     * Requests page 1 of customer/locations with pageSize entries, putting businessName in the
     * Name field; BusinessTypeID is written as JSON null.
     */
    public void getLocationsAccount(String accessToken, String businessName, Integer pageSize)
            throws JSONException {
        currentAction = "getLocationsAccount";
        JSONStringer data = new JSONStringer().object();

        data.key("BusinessTypeID").value(null)
                .key("PageNumber").value(1)
                .key("PageSize").value(pageSize)
                .key("UsePaging").value(true)
                .key("access_token").value(accessToken)
                .key("Name").value(businessName);
        data.endObject();
        if (settings.isDebug())
            System.out.println(data);
        client.requestBody = data;
        client.executePost(settings.getBaseUrl() + "customer/locations", currentAction);
    }


    /**
     * Same endpoint as getLocationsAccount, but with BrandID (JSON null) and an empty BusinessName
     * in place of BusinessTypeID and Name. PageNumber is passed as a long, which serialises to the
     * same 1 as an int.
     */
    public void getLocationsPartial(String accessToken, Integer pageSize)
            throws JSONException {
        currentAction = "getLocationsPartial";
        JSONStringer data = new JSONStringer().object();

        data.key("BrandID").value(null)
                .key("BusinessName").value("")
                .key("PageNumber").value(1L)
                .key("PageSize").value(pageSize)
                .key("UsePaging").value(true)
                .key("access_token").value(accessToken);
        data.endObject();
        if (settings.isDebug())
            System.out.println(data);
        client.requestBody = data;
        client.executePost(settings.getBaseUrl() + "customer/locations", currentAction);
    }


    /**
     * The body has a payment block (card details plus a payment method), a customer block, one
     * itinerary listing one time slot per treatment id, and then token, location and notes. Only
     * StartDateTimeOffset[0] is read, so that array needs at least one element. With more than one
     * treatment, that element also needs HH:mm at positions 11 to 15 and at least 25 characters in
     * all.
     */
    public void makeAppointment(String billingzip, String ExpirationDateOffset, String cardNumber,
                                int typeID, String typeName,
                                String securityCode, String FirstName, String CustomerID, String LastName,
                                String Email, String HomePhone, String[] StartDateTimeOffset, String[] addTreatmentID, String accessToken, String locationID, String notes)
            throws JSONException {
        currentAction = "makeAppointment";
        JSONStringer data = new JSONStringer();


        // Each object() or array() below must be closed by its matching endObject() or endArray().
        // JSONStringer throws JSONException when the nesting breaks, so any new keys must go
        // inside the right pair.
        data.object();
        data.key("AppointmentPayment");
        data.object();
        data.key("PaymentItem");
        data.object();

        data.key("CreditCard");
        data.object();
        data.key("BillingZip").value(billingzip);
        data.key("ExpirationDateOffset").value(ExpirationDateOffset);
        // The cardholder name is not a parameter; it is joined from the customer's first and last
        // names with one space.
        data.key("NameOnCard").value(FirstName + " " + LastName);
        data.key("Number").value(cardNumber);
        data.key("SecurityCode").value(securityCode);
        data.key("Type");
        data.object();
        data.key("ID").value(typeID);
        data.key("Name").value(typeName);
        data.endObject();
        data.endObject();

        data.key("Method");
        data.object();
        data.key("ID").value(1);
        data.endObject();
        // Closes PaymentItem; the next endObject closes AppointmentPayment, so Customer lands at
        // the top level.
        data.endObject();

        data.endObject();


        data.key("Customer");
        data.object();
        data.key("LastName").value(LastName);
        data.key("Email").value(Email);
        data.key("FirstName").value(FirstName);
        data.key("HomePhone").value(HomePhone);
        data.key("SendEmail").value(true);
        // CustomerID goes out as the string it was received as, not as a number.
        data.key("ID").value(CustomerID);
        data.endObject();


        // The itinerary list holds a single object, and every treatment goes into its
        // TreatmentTimeSlots array.
        data.key("ItineraryTimeSlotList").array();

        data.object();
        data.key("TreatmentTimeSlots").array();

        try {
            // each treatment after the first starts 50 minutes after the one before it
            String currentStartTime = StartDateTimeOffset[0];
            // With an empty addTreatmentID the slot array stays empty, though
            // StartDateTimeOffset[0] has already been read above.
            for (int i = 0; i < addTreatmentID.length; i++) {
                data.object();
                // Runs on every pass whatever the debug setting, and shows the first start time
                // each time.
                System.out.println("Start Time Date ==>" + StartDateTimeOffset[0]);
                if (i == 0) {
                    data.key("StartDateTimeOffset").value(StartDateTimeOffset[i]);
                    data.key("TreatmentID").value(addTreatmentID[i]);

                } else {
                    //break start time to hour and minutes
                    String myTime = currentStartTime.substring(11, 16);
                    System.out.println("Start Time Date myTime ==>" + myTime);
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                    // Parsing only HH:mm gives the Calendar no real date, so adding minutes just
                    // rolls the clock: 23:40 wraps to 00:30 and the date text is never advanced.
                    Date d = df.parse(myTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // currentStartTime is replaced on each pass, so the offsets add up: from 09:30
                    // the second slot starts at 10:20 and the third at 11:10.
                    cal.add(Calendar.MINUTE, 50);
                    // The new HH:mm is spliced between characters 0 to 10 of the first element (up
                    // to and including the T) and its characters 17 to 24 (seconds and offset).
                    // Every slot therefore shares the first slot's date, seconds and offset.
                    String newTime = df.format(cal.getTime());
                    System.out.println("Start Time Date newTime ==>" + newTime);

                    //get start time date and add minutes to it
                    currentStartTime = StartDateTimeOffset[0].substring(0, 11) + newTime + ":" + StartDateTimeOffset[0].substring(17, 25);


                    System.out.println("Start Time Date newTime ==>" + currentStartTime);
                    data.key("StartDateTimeOffset").value(currentStartTime);
                    data.key("TreatmentID").value(addTreatmentID[i]);

                }

                data.endObject();
            }

        } catch (ParseException e) {
            // A failed parse ends the loop at that treatment; the exception is printed rather than
            // rethrown.
            e.printStackTrace();
        }

        // These three closes end the slot array, the single itinerary object and the itinerary
        // list, returning to the top-level object.
        data.endArray();


        data.endObject();
        data.endArray();
        data.key("access_token").value(accessToken);
        data.key("LocationID").value(locationID);
        data.key("Notes").value(notes);

        data.endObject();
        if (settings.isDebug())

            System.out.println("Appointment Json data =>" + data);

        // The finished body replaces whatever the client held from an earlier request.
        client.requestBody = data;
        client.executePost(settings.getBaseUrl() + "customer/appointment/create", currentAction);
    }

    /**
     * Posts account details to customer/customer/account. Because LocationID is an int here, it is
     * sent as a JSON number, unlike updateCustomer which sends it as a string.
     */
    public void goLogin(String Password, String FirstName, String HomePhone, String Email, String LastName, int LocationID, String accessToken)
            throws JSONException {
        currentAction = "goLogin";
        JSONStringer data = new JSONStringer().object();

        data.key("Password").value(Password)
                .key("FirstName").value(FirstName)
                .key("HomePhone").value(HomePhone)
                .key("Email").value(Email)
                .key("LastName").value(LastName)
                .key("LocationID").value(LocationID)
                .key("access_token").value(accessToken);
        data.endObject();

        if (settings.isDebug())
            System.out.println(data);
        client.requestBody = data;
        client.executePost(settings.getBaseUrl() + "customer/customer/account", currentAction);
    }

    /**
     * Signs in with email and password plus fixed client_id and client_secret values. No access
     * token is included, and LocationID is sent as a number.
     */
    public void goSignin(String Email, String Password, int LocationID)
            throws JSONException {
        currentAction = "goSignin";

        JSONStringer data = new JSONStringer().object();


        data.key("Email").value(Email)
                .key("Password").value(Password)
                .key("client_id").value("YOUR_CLIENT_ID")
                .key("client_secret").value("YOUR_CLIENT_SECRET")
                .key("LocationID").value(LocationID);


        data.endObject();
        if (settings.isDebug()) {

            System.out.println("Login Client Json ==> "
                    + data);
        }
        client.requestBody = data;
        client.executePost(settings.getBaseUrl() + "customer/customer/login",
                currentAction);
    }


    /**
     * Uses PUT with the customer id both in the path and in the body; LocationID is sent as a
     * string.
     */
    public void updateCustomer(String FirstName, String LastName, String Email, String HomePhone, String CustomerID, String locationID, String accessToken)
            throws JSONException {
        currentAction = "updateCustomer";
        JSONStringer data = new JSONStringer().object();

        data.key("CustomerID").value(CustomerID)
                .key("Email").value(Email)
                .key("FirstName").value(FirstName)
                .key("HomePhone").value(HomePhone)
                .key("LastName").value(LastName)
                .key("LocationID").value(locationID)
                .key("access_token").value(accessToken);

        data.endObject();

        if (settings.isDebug())
            System.out.println(data);
        client.requestBody = data;
        client.executePut(settings.getBaseUrl() + "customer/customer/" + CustomerID, currentAction);
    }


    /**
     * The print at the start runs in every mode and writes a constant label, not the password
     * value.
     */
    public void updateCustomerPassword(String OldPassword, String NewPassword, String Email, String CustomerID, String locationID, String accessToken)
            throws JSONException {
        currentAction = "updateCustomerPassword";
        System.out.println("OldPassword ****");
        JSONStringer data = new JSONStringer().object();

        data.key("CustomerID").value(CustomerID)
                .key("Email").value(Email)
                .key("LocationID").value(locationID)
                .key("NewPassword").value(NewPassword)
                .key("OldPassword").value(OldPassword)
                .key("access_token").value(accessToken);

        data.endObject();
        if (settings.isDebug())

            System.out.println(data);

        client.requestBody = data;
        if (settings.isDebug())
            System.out.println("customer/customer/password");
        client.executePost(settings.getBaseUrl() + "customer/customer/password", currentAction);


    }


    /**
     * Requests page 1 of a location's treatments, fetchTotal per page, with a single sort entry on
     * Name. The key SortBy names both the outer array and the field inside its one entry.
     */
    public void getTreatments(Integer locID, String access_token, Integer fetchTotal)
            throws JSONException {
        currentAction = "getTreatments";
        JSONStringer data = new JSONStringer();
        data.object();
        data.key("LocationID").value(locID);
        data.key("PageNumber").value(1);
        data.key("PageSize").value(fetchTotal);
        data.key("UsePaging").value(true);
        data.key("SortBy").array();
        data.object();
        data.key("SortBy").value("Name");
        data.key("SortDirection").value(0);
        data.endObject();
        data.endArray();
        data.key("access_token").value(access_token);
        data.endObject();
        if (settings.isDebug())
            System.out.println(data);
        client.requestBody = data;
        client.executePost(settings.getBaseUrl()
                + "customer/treatments", currentAction);
    }


    /**
     * The id travels only in the body of a PUT to a fixed path, unlike updateCustomer, which also
     * puts it in the URL. The URL print below runs in every mode.
     */
    public void cancelAppointment(Integer appointmentID, String access_token)
            throws JSONException {
        currentAction = "cancelAppointment";

        JSONStringer data = new JSONStringer().object()
                .key("ID").value(appointmentID)
                .key("access_token").value(access_token)
                .endObject();

        if (settings.isDebug())
            System.out.println("cancelAppointment Data :: " + data);
        System.out.println(TextHelper.startBuilder("cancelAppointment URL :: ").append(settings.getBaseUrl()).append("customer/appointment/cancel").toString());

        client.requestBody = data;
        client.executePut(settings.getBaseUrl() + "customer/appointment/cancel", currentAction);
    }

    /**
     * The Date(String) constructor parses date and throws IllegalArgumentException on text it
     * cannot read. The result is reformatted as yyyy-MM-dd in the device's time zone before being
     * sent.
     */
    public void getTime(String locID, String date, String[] services)
            throws JSONException {

        currentAction = "getTime";
        Date day = new Date(date);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String reportDate = df.format(day);
        System.out.println("Service Availability Data =>" + reportDate + "T00:00:00-04:00");

        JSONStringer data = new JSONStringer();
        data.object();

        // The fixed suffix T00:00:00-04:00 turns the day into a start-of-day timestamp; its offset
        // is constant and does not follow the device's zone.
        data.key("fromDateTime").value(reportDate + "T00:00:00-04:00");
        data.key("locationId").value(locID);
        data.key("includeEmployees").value(true);
        data.key("itineraries").array();

        data.object();
        // Exactly one itinerary is sent, under a constant guid string.
        data.key("itineraryGuid").value("842f319c-f7d2-483d-be55-ab433a5ae00b");
        data.key("itineraryItems").array();
        // Adds one item per service id, in array order; an empty services array yields an empty
        // itineraryItems list.
        for (int i = 0; i < services.length; i++) {
            data.object();
            data.key("serviceId").value(services[i]);
            Log.d("ServiceID =>", services[i] + "");
            data.endObject();
        }

        data.endArray();
        data.endObject();

        data.endArray();

        data.endObject();
        if (settings.isDebug())
            System.out.println("Send Object =>" + data);
        client.requestBody = data;

        Log.d("Location URL TIME DATA =>", settings.getBaseUrl() + "realtime_availability/itinerary/1day/");

        client.executePost(settings.getBaseUrl() + "realtime_availability/itinerary/1day/", currentAction);
    }


}
