/*
 * Serves all requests from one handler, which drops the first path segment and answers geocoding
 * and token requests before any token check; every other call except customer sign-in must carry a
 * token already issued by clientToken, taken from the access_token query parameter, the body's
 * access_token field or a Bearer header. All state lives in memory on this object, and route,
 * register and revokeTokens are synchronized, so calls from the server and from test code see one
 * store. Customers and appointments get increasing IDs from 1001 and 5001, and availability and
 * booking both use isFree, so a booked stretch drops out of later availability answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the real service: a small HTTP server on 127.0.0.1 that replaces the booking web
 * API and the maps geocoder, which can't be reached from here. It does their work in memory for
 * the app's own requests and answers in the shapes the app's parsers read: access tokens,
 * customers, the studios and treatments of stubs/studios.json, availability from opening hours less
 * booked appointments, appointments with their card, cancellation policies, server information and
 * geocoding of the studios' own addresses. Point the app at it with SessionStore's "baseUrl"
 * setting and Geocoder.geocodeUrl.
 */
public class BookingStandIn {

    public final HttpServer server;
    public final JSONObject data;
    public final Map<String, String> clientTokens = new HashMap<>();
    public final Map<Integer, JSONObject> customers = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> appointments = new LinkedHashMap<>();
    public final List<String> geocoderKeys = new ArrayList<>();
    public final List<String> geocodeQueries = new ArrayList<>();
    private int nextCustomerId = 1001;
    private int nextAppointmentId = 5001;

    public BookingStandIn(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("geocoderKeys").length(); i++) {
            geocoderKeys.add(data.getJSONArray("geocoderKeys").getString(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BookingStandIn start() throws IOException, JSONException {
        return new BookingStandIn("stubs/studios.json");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v5/";
    }

    public String geocodeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json?";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every token issued so far stops being accepted. */
    public synchronized void revokeTokens() {
        clientTokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Object reply;
        try {
            reply = route(exchange.getRequestMethod(), path.substring(path.indexOf('/', 1) + 1), query, body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException | RuntimeException e) {
            reply = failure("The request is not valid: " + e.getMessage(), null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Every reply, errors included, goes out with HTTP status 200 and a JSON body, whereas an
        // OAuth 2.0 token endpoint answers an invalid_client error with status 400 or 401.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject route(String method, String path, Map<String, String> query, String body,
                                          String authorization) throws JSONException {
        if (path.endsWith("geocode/json")) {
            return geocode(query);
        }
        if (path.equals("auth/connect/token")) {
            Map<String, String> credentials = form(body);
            // Only client_id and client_secret are read here: grant_type is never checked, unlike
            // an OAuth 2.0 token endpoint, which requires it.
            String token = clientToken(credentials.get("client_id"), credentials.get("client_secret"));
            // expires_in claims 3600 seconds, yet a token here never lapses on its own; the same
            // token is handed out again until revokeTokens clears it.
            return token == null ? new JSONObject().put("error", "invalid_client")
                    : new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
        }
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (path.equals("customer/customer/login")) {
            return signIn(request);
        }
        String token = query.containsKey("access_token") ? query.get("access_token")
                : !request.isNull("access_token") ? request.getString("access_token")
                : authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token == null || !clientTokens.containsValue(token)) {
            return failure("invalid access token", null);
        }
        String[] parts = path.split("/");
        switch (method + " " + path) {
            case "POST customer/locations":
                return locations(request);
            case "POST customer/treatments":
                return treatments(request);
            case "POST customer/customer/account":
                return register(request);
            case "POST customer/customer/password":
                return changePassword(request);
            case "POST realtime_availability/itinerary/1day/":
                return availability(request);
            case "POST customer/appointment/create":
                return book(request);
            case "PUT customer/appointment/cancel":
                return cancel(request.getInt("ID"));
            case "GET WebService4/json/CustomerService.svc/server_information/":
                return success().put("ServerTimeZoneOffset", OffsetDateTime.now().getOffset().getTotalSeconds() / 60)
                        .put("ServerDateTime", "/Date(" + System.currentTimeMillis() + ")/");
            default:
                if (method.equals("PUT") && parts.length == 3 && path.startsWith("customer/customer/")) {
                    return update(Integer.parseInt(parts[2]), request);
                }
                if (method.equals("GET") && path.matches("customer/customer/\\d+/appointments")) {
                    return appointmentsOf(Integer.parseInt(parts[2]));
                }
                if (method.equals("GET") && path.matches("customer/location/\\d+/cancellation_policy")) {
                    JSONObject studio = studio(parts[2]);
                    return studio == null ? failure("Location not found", null) : success().put("CancellationPolicy",
                            new JSONObject().put("CancellationPolicyText", studio.get("policy")));
                }
                return failure("Unknown request " + method + " " + path, null);
        }
    }

    /** The client's current token, issued on first use; null for an unknown client. */
    private String clientToken(String clientId, String secret) throws JSONException {
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.getString("id").equals(clientId) && client.getString("secret").equals(secret)) {
                if (!clientTokens.containsKey(clientId)) {
                    clientTokens.put(clientId, UUID.randomUUID().toString());
                }
                return clientTokens.get(clientId);
            }
        }
        return null;
    }

    private JSONObject signIn(JSONObject request) throws JSONException {
        String token = clientToken(request.optString("client_id"), request.optString("client_secret"));
        if (token == null) {
            return new JSONObject().put("error", "invalid_client");
        }
        Integer id = customerByEmail(request.optString("Email"));
        JSONObject customer = id == null ? null : customers.get(id);
        if (customer != null && customer.getString("Password").equals(request.optString("Password"))) {
            JSONObject details = new JSONObject();
            for (String key : new String[]{"FirstName", "LastName", "Email", "HomePhone", "CreditCard"}) {
                details.put(key, customer.get(key));
            }
            return new JSONObject().put("error", JSONObject.NULL).put("access_token", token)
                    .put("LocationID", customer.get("LocationID"))
                    .put("Customer", new JSONObject().put("CustomerID", id).put("Customer", details));
        }
        return new JSONObject().put("error", "invalid_grant");
    }

    /** Registers a customer; returns the argument errors, or the new customer's ID. */
    public synchronized JSONObject register(JSONObject request) throws JSONException {
        JSONArray errors = new JSONArray();
        for (String key : new String[]{"FirstName", "LastName", "Email", "HomePhone", "Password"}) {
            if (request.optString(key).isEmpty()) {
                errors.put(argumentError(key, "is required."));
            }
        }
        if (studio(request.optString("LocationID")) == null) {
            errors.put(argumentError("LocationID", "is not a location."));
        }
        if (customerByEmail(request.optString("Email")) != null) {
            errors.put(argumentError("Email", "is already registered."));
        }
        if (errors.length() > 0) {
            return failure("The customer could not be registered.", errors);
        }
        JSONObject customer = new JSONObject().put("CreditCard", JSONObject.NULL);
        for (String key : new String[]{"FirstName", "LastName", "Email", "HomePhone", "Password", "LocationID"}) {
            customer.put(key, request.getString(key));
        }
        customers.put(nextCustomerId, customer);
        return success().put("CustomerID", nextCustomerId++);
    }

    private JSONObject update(int id, JSONObject request) throws JSONException {
        JSONObject customer = customers.get(id);
        Integer other = customerByEmail(request.optString("Email"));
        if (customer == null) {
            return failure("Customer not found", null);
        }
        if (other != null && other != id) {
            return failure("The customer could not be updated.", new JSONArray().put(argumentError("Email", "is already registered.")));
        }
        for (String key : new String[]{"FirstName", "LastName", "Email", "HomePhone"}) {
            customer.put(key, request.getString(key));
        }
        return success();
    }

    private JSONObject changePassword(JSONObject request) throws JSONException {
        JSONObject customer = customers.get(request.optInt("CustomerID"));
        if (customer == null || !customer.getString("Password").equals(request.optString("OldPassword"))) {
            return failure("The old password is not correct.", null);
        }
        if (request.optString("NewPassword").isEmpty()) {
            return failure("The new password is empty.", null);
        }
        customer.put("Password", request.getString("NewPassword"));
        return success();
    }

    private JSONObject locations(JSONObject request) throws JSONException {
        String name = request.isNull("Name") ? "" : request.getString("Name").toLowerCase();
        JSONArray studios = data.getJSONArray("studios");
        JSONArray matching = new JSONArray();
        for (int i = 0; i < studios.length(); i++) {
            JSONObject studio = studios.getJSONObject(i);
            String businessName = data.getString("brand") + " " + studio.getString("Area");
            if (businessName.toLowerCase().contains(name)) {
                matching.put(new JSONObject().put("ID", studio.getInt("ID")).put("BusinessName", businessName)
                        .put("Phone", studio.getString("Phone")).put("AccountName", studio.getString("AccountName"))
                        .put("Address", new JSONObject().put("Street1", studio.getString("Street1"))
                                .put("City", studio.getString("City")).put("State", studio.getString("State"))
                                .put("Country", new JSONObject().put("ID", 1).put("Name", studio.getString("Country")))));
            }
        }
        return success().put("Results", page(matching, request)).put("TotalResultsCount", matching.length());
    }

    private JSONObject treatments(JSONObject request) throws JSONException {
        if (studio(request.optString("LocationID")) == null) {
            return failure("Location not found", null);
        }
        JSONArray all = data.getJSONArray("treatments");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject treatment = all.getJSONObject(i);
            sorted.add(new JSONObject().put("ID", treatment.getString("ID")).put("Name", treatment.getString("Name"))
                    .put("Price", new JSONObject().put("Amount", treatment.getInt("Price")))
                    .put("SubCategory", new JSONObject().put("ID", treatment.getInt("SubCategory")))
                    .put("TotalDuration", treatment.getInt("Duration")));
        }
        sorted.sort((a, b) -> a.optString("Name").compareTo(b.optString("Name")));
        return success().put("Treatments", page(new JSONArray(sorted), request));
    }

    private JSONObject availability(JSONObject request) throws JSONException {
        JSONObject studio = studio(request.optString("locationId"));
        JSONObject itinerary = request.getJSONArray("itineraries").getJSONObject(0);
        if (studio == null) {
            return failure("Location not found", null);
        }
        int minutes = 0;
        JSONArray items = itinerary.getJSONArray("itineraryItems");
        for (int i = 0; i < items.length(); i++) {
            minutes += treatment(items.getJSONObject(i).getString("serviceId")).getInt("Duration");
        }
        ZoneOffset offset = ZoneOffset.of(studio.getString("offset"));
        LocalDate day = LocalDate.parse(request.getString("fromDateTime").substring(0, 10));
        JSONArray free = new JSONArray();
        for (int minute = 0; minute < 24 * 60; minute += 30) {
            OffsetDateTime start = OffsetDateTime.of(day, LocalTime.MIN.plusMinutes(minute), offset);
            if (isFree(studio.getInt("ID"), start, minutes)) {
                free.put(new JSONObject().put("startDateTime", iso(start)));
            }
        }
        return success().put("itineraryList", new JSONArray().put(new JSONObject()
                .put("itineraryGuid", itinerary.optString("itineraryGuid")).put("availabilities", free)));
    }

    /** Whether the studio is open for the whole stretch, in the future, and no booking overlaps it. */
    private boolean isFree(int studioId, OffsetDateTime start, int minutes) throws JSONException {
        JSONArray hours = data.getJSONObject("hours").optJSONArray(start.getDayOfWeek() == DayOfWeek.SUNDAY ? "sunday" : "weekday");
        if (hours == null || !start.isAfter(OffsetDateTime.now()) || start.toLocalTime().isBefore(LocalTime.parse(hours.getString(0)))
                || start.toLocalTime().plusMinutes(minutes).isAfter(LocalTime.parse(hours.getString(1)))
                || start.toLocalTime().plusMinutes(minutes).isBefore(start.toLocalTime())) {
            return false;
        }
        long from = start.toInstant().toEpochMilli();
        long to = from + minutes * 60000L;
        for (JSONObject appointment : appointments.values()) {
            long bookedFrom = appointment.getLong("start");
            if (appointment.getInt("LocationID") == studioId && !appointment.getBoolean("IsCancelled")
                    && bookedFrom < to && from < bookedFrom + appointment.getInt("minutes") * 60000L) {
                return false;
            }
        }
        return true;
    }

    private JSONObject book(JSONObject request) throws JSONException {
        JSONObject studio = studio(request.optString("LocationID"));
        int customerId = request.getJSONObject("Customer").optInt("ID");
        JSONObject customer = customers.get(customerId);
        JSONObject card = request.getJSONObject("AppointmentPayment").getJSONObject("PaymentItem").getJSONObject("CreditCard");
        JSONArray slots = request.getJSONArray("ItineraryTimeSlotList").getJSONObject(0).getJSONArray("TreatmentTimeSlots");
        JSONArray errors = new JSONArray();
        if (studio == null) {
            errors.put(argumentError("LocationID", "is not a location."));
        }
        if (customer == null) {
            errors.put(argumentError("Customer", "is not a customer."));
        }
        String number = card.optString("Number");
        JSONObject saved = customer == null || customer.isNull("CreditCard") ? null : customer.getJSONObject("CreditCard");
        boolean savedCard = saved != null && number.equals(saved.getString("Number"));
        if (!savedCard && !number.matches("\\d{13,19}")) {
            errors.put(argumentError("Number", "is not a card number."));
        }
        if (card.optString("SecurityCode").isEmpty()) {
            errors.put(argumentError("SecurityCode", "is required."));
        }
        YearMonth expiry = expiry(card.optString("ExpirationDateOffset"));
        if (expiry == null || expiry.isBefore(YearMonth.now(ZoneOffset.UTC))) {
            errors.put(argumentError("ExpirationDate", "is not valid."));
        }
        if (errors.length() > 0) {
            return failure("The appointment could not be booked.", errors);
        }
        OffsetDateTime start = OffsetDateTime.parse(slots.getJSONObject(0).getString("StartDateTimeOffset"));
        int minutes = 0;
        JSONArray treatments = new JSONArray();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject treatment = treatment(slots.getJSONObject(i).getString("TreatmentID"));
            minutes += treatment.getInt("Duration");
            treatments.put(new JSONObject().put("Treatment", new JSONObject().put("ID", treatment.getString("ID"))
                    .put("Name", treatment.getString("Name"))));
        }
        if (!isFree(studio.getInt("ID"), start, minutes)) {
            return failure("The appointment could not be booked.",
                    new JSONArray().put(argumentError("StartDateTimeOffset", "is not available.")));
        }
        JSONObject paid = new JSONObject().put("Type", card.getJSONObject("Type"))
                .put("Number", savedCard ? number : "************" + number.substring(number.length() - 4))
                .put("ExpirationDate", "/Date(" + expiry.atEndOfMonth().atTime(23, 59, 59).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/").put("BillingZip", card.optString("BillingZip"));
        customer.put("CreditCard", paid);
        int id = nextAppointmentId++;
        appointments.put(id, new JSONObject().put("ID", id).put("CustomerID", customerId).put("LocationID", studio.getInt("ID"))
                .put("start", start.toInstant().toEpochMilli()).put("offset", start.getOffset().getId()).put("minutes", minutes)
                .put("AppointmentTreatments", treatments).put("IsCancelled", false).put("Notes", request.opt("Notes")));
        return success().put("LocationID", studio.getInt("ID")).put("Appointment", new JSONObject().put("ID", id))
                .put("Customer", new JSONObject().put("ID", customerId))
                .put("AppointmentPayment", new JSONObject().put("CreditCard", paid));
    }

    /** The month a card expires in, from "/Date(millis)/" or "yyyy-MM-ddTHH:mm:ss+hh:mm"; null when neither. */
    private static YearMonth expiry(String text) {
        try {
            return text.startsWith("/Date(") ? YearMonth.from(Instant.ofEpochMilli(Long.parseLong(text.substring(6, text.length() - 2)))
                    .atOffset(ZoneOffset.UTC)) : YearMonth.from(OffsetDateTime.parse(text));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject appointmentsOf(int customerId) throws JSONException {
        JSONObject customer = customers.get(customerId);
        if (customer == null) {
            return failure("Customer not found", null);
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject appointment : appointments.values()) {
            if (appointment.getInt("CustomerID") == customerId) {
                ZoneOffset offset = ZoneOffset.of(appointment.getString("offset"));
                OffsetDateTime start = OffsetDateTime.ofInstant(Instant.ofEpochMilli(appointment.getLong("start")), offset);
                list.add(0, new JSONObject().put("ID", appointment.getInt("ID")).put("IsCancelled", appointment.getBoolean("IsCancelled"))
                        .put("LocationID", appointment.getInt("LocationID"))
                        .put("StartDateTimeOffset", iso(start))
                        .put("StartDateTime", "/Date(" + appointment.getLong("start") + offset.getId().replace(":", "") + ")/")
                        .put("AppointmentTreatments", appointment.getJSONArray("AppointmentTreatments"))
                        .put("Customer", new JSONObject().put("FirstName", customer.getString("FirstName"))
                                .put("LastName", customer.getString("LastName"))));
            }
        }
        return success().put("Appointments", new JSONArray(list));
    }

    private JSONObject cancel(int id) throws JSONException {
        JSONObject appointment = appointments.get(id);
        if (appointment == null) {
            return failure("Appointment not found", null);
        }
        if (appointment.getLong("start") < System.currentTimeMillis()) {
            return failure("A past appointment can't be cancelled.", null);
        }
        appointment.put("IsCancelled", true);
        return success().put("Appointment", new JSONObject().put("ID", id).put("IsCancelled", true));
    }

    private JSONObject geocode(Map<String, String> query) throws JSONException {
        String address = query.getOrDefault("address", "");
        geocodeQueries.add(address);
        // The key is only looked up in the geocoderKeys list from the data file, and the address
        // is recorded in geocodeQueries before that check, so denied requests are recorded too.
        if (!geocoderKeys.contains(query.get("key"))) {
            return new JSONObject().put("status", "REQUEST_DENIED").put("error_message", "The provided API key is invalid.")
                    .put("results", new JSONArray());
        }
        JSONArray studios = data.getJSONArray("studios");
        for (int i = 0; i < studios.length(); i++) {
            JSONObject studio = studios.getJSONObject(i);
            // A result comes only for an address that contains a studio's street, city and state
            // as whole words, ignoring case and punctuation, whereas the public maps geocoder
            // resolves arbitrary addresses.
            if (words(address).contains(words(studio.getString("Street1") + " " + studio.getString("City") + " " + studio.getString("State")))) {
                // A result carries only formatted_address and geometry.location, whereas the
                // public maps geocoder also returns address_components, place_id, types and a
                // viewport for each result.
                return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject()
                        .put("formatted_address", studio.getString("Street1") + ", " + studio.getString("City") + ", " + studio.getString("State"))
                        .put("geometry", new JSONObject().put("location",
                                new JSONObject().put("lat", studio.getDouble("lat")).put("lng", studio.getDouble("lng"))))));
            }
        }
        return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
    }

    /** "yyyy-MM-ddTHH:mm:ss+hh:mm", seconds always written. */
    private static String iso(OffsetDateTime time) {
        return time.toLocalDateTime().withNano(0) + (time.getSecond() == 0 ? ":00" : "") + time.getOffset().getId();
    }

    private static String words(String text) {
        return " " + text.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }

    private JSONObject studio(String id) throws JSONException {
        JSONArray studios = data.getJSONArray("studios");
        for (int i = 0; i < studios.length(); i++) {
            if (String.valueOf(studios.getJSONObject(i).getInt("ID")).equals(id)) {
                return studios.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject treatment(String id) throws JSONException {
        JSONArray treatments = data.getJSONArray("treatments");
        for (int i = 0; i < treatments.length(); i++) {
            if (treatments.getJSONObject(i).getString("ID").equals(id)) {
                return treatments.getJSONObject(i);
            }
        }
        throw new JSONException("Unknown treatment " + id);
    }

    private Integer customerByEmail(String email) throws JSONException {
        for (Map.Entry<Integer, JSONObject> entry : customers.entrySet()) {
            if (entry.getValue().getString("Email").equalsIgnoreCase(email)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JSONArray page(JSONArray all, JSONObject request) throws JSONException {
        int size = request.optInt("PageSize", all.length());
        int first = (Math.max(request.optInt("PageNumber", 1), 1) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = first; i < Math.min(all.length(), first + size); i++) {
            page.put(all.get(i));
        }
        return page;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("IsSuccess", true).put("ErrorMessage", JSONObject.NULL).put("ArgumentErrors", JSONObject.NULL);
    }

    private static JSONObject failure(String message, JSONArray errors) {
        try {
            return new JSONObject().put("IsSuccess", false).put("ErrorMessage", message)
                    .put("ArgumentErrors", errors == null ? JSONObject.NULL : errors);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject argumentError(String name, String message) throws JSONException {
        return new JSONObject().put("ArgumentName", name).put("ErrorMessage", message);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
