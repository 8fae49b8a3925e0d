/*
 * Tests the helper library the screens call, each test exercising one piece directly under
 * Robolectric. The pieces are the filtering iterator, AppUtils's distance, phone, JSON, file,
 * broadcast, tooltip and hint helpers, the geocoder against the test server, the three booker
 * response parsers, TextHelper, GravityLayoutParams and the suggestion filter. Coordinates and
 * studio names match those in BookingTest, so the miles checked here are the ones the location
 * screen shows.
 */
package com.application.primp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.booker.response.AppointmentResponseParser;
import app.booker.response.LocationResponseParser;
import app.booker.response.SimpleResponseParser;
import app.collect.FilterIterator;
import app.collect.IterableHolder;
import app.geocode.Geocoder;
import app.layout.GravityLayoutParams;
import app.location.Location2;
import app.storage.AppUtils;
import app.suggest.SuggestionFilter;
import app.support.ui.widget.HintProvider;
import app.support.ui.widget.SuggestionsAdapter;
import app.text.TextHelper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/** The library parts the screens call. */
public class LibraryTest extends StandInCase {

    /**
     * A Location with an empty provider name, carrying only a latitude and longitude.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A Location2 in Arizona, USA, with fixed "1" and 0 values for the fields these tests do not
     * check.
     */
    static Location2 studio(String street, String city, String name) {
        return new Location2(street, "1", "USA", "AZ", city, name, "1", 0L);
    }

    @Test
    public void filterIteratorKeepsTheMatchingElements() {
        // The predicate receives Object, hence the cast; it keeps the even numbers.
        FilterIterator evens = new FilterIterator(new IterableHolder<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6)),
                value -> (Integer) value % 2 == 0);
        List<Object> kept = new ArrayList<>();
        while (evens.hasNext()) {
            kept.add(evens.next());
        }
        assertEquals(Arrays.asList(2, 4, 6), kept);
        assertFalse(evens.hasNext());
        // Calling next past the last match must throw NoSuchElementException rather than return a
        // value.
        try {
            evens.next();
            throw new AssertionError("next past the end");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void distancesSortNearestFirstInWholeMiles() {
        // North Scottsdale, Chandler and Phoenix, seen from the same point as the location screen
        // test. sortByDistance returns indices nearest first (1, 2, 0), while
        // computeDistancesMiles keeps list order in whole miles: 20, 7, 19.
        ArrayList<Location> studios = new ArrayList<>(Arrays.asList(at(33.6247, -111.9257), at(33.3036, -111.9009),
                at(33.5094, -112.0731)));
        Location here = at(33.35, -111.79);
        assertArrayEquals(new Integer[]{1, 2, 0}, AppUtils.sortByDistance(here, studios));
        assertArrayEquals(new Long[]{20L, 7L, 19L}, AppUtils.computeDistancesMiles(here, studios));
        // An empty list gives an empty array.
        assertEquals(0, AppUtils.sortByDistance(here, new ArrayList<>()).length);
    }

    @Test
    public void phoneNumbersByStudioName() {
        // Matching ignores case and surrounding words; a name with no known studio, such as
        // Tucson, gets the 11-digit fallback number.
        assertEquals("2025550102", AppUtils.findPhoneNumber("Studio CHANDLER"));
        assertEquals("2025550104", AppUtils.findPhoneNumber("north scottsdale"));
        assertEquals("18005550100", AppUtils.findPhoneNumber("Tucson"));
    }

    @Test
    public void parseJsonAndSaveObject() throws Exception {
        // Text that is not JSON gives null rather than an exception.
        assertEquals(1, AppUtils.parseJson("{\"a\":1}").getInt("a"));
        assertNull(AppUtils.parseJson("<html>"));

        // saveObject writes with Java serialization into the app file of that name, which
        // openFileInput reads back.
        AppUtils.saveObject(context(), "KEYtest", new ArrayList<>(Arrays.asList("a", "b")));
        try (ObjectInputStream in = new ObjectInputStream(context().openFileInput("KEYtest"))) {
            assertEquals(Arrays.asList("a", "b"), in.readObject());
        }
    }

    @Test
    public void broadcastMessageReachesItsReceiver() {
        final List<String> received = new ArrayList<>();
        // Registered for the app's message action; the RECEIVER_NOT_EXPORTED flag is the form
        // newer Android versions require for receivers registered at runtime.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("goSignin"));
            }
        }, new IntentFilter("com.application.blo.network.MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
        // The first argument becomes the extra's key and the JSON text its value.
        AppUtils.sendBroadcastMessage("goSignin", context(), "{}");
        // Delivery is queued on the main looper, so idle() runs it before the check.
        idle();
        assertEquals(Arrays.asList("{}"), received);
    }

    /**
     * A container that reports a fixed hint, for applyHintText to find among the field's
     * ancestors.
     */
    static class HintFrame extends FrameLayout implements HintProvider {
        HintFrame(Context context) {
            super(context);
        }

        @Override
        public CharSequence getHint() {
            return "Email";
        }
    }

    @Test
    public void tooltipsAndHintsOfViews() {
        View view = new View(context());
        AppUtils.setTooltip(view, "Call us");
        assertEquals("Call us", view.getTooltipText());
        // Passing null clears the tooltip set just before.
        AppUtils.setTooltip(view, null);
        assertNull(view.getTooltipText());

        HintFrame frame = new HintFrame(context());
        FrameLayout inner = new FrameLayout(context());
        EditText field = new EditText(context());
        frame.addView(inner);
        inner.addView(field);
        EditorInfo info = new EditorInfo();
        // A null connection leaves hintText unset; with a connection, the hint comes from
        // HintFrame two levels up, past the plain FrameLayout in between.
        AppUtils.applyHintText(null, info, field);
        assertNull(info.hintText);
        AppUtils.applyHintText(new BaseInputConnection(field, false), info, field);
        assertEquals("Email", info.hintText);
    }

    @Test
    public void geocoderFindsTheStudiosAndRetriesWithTheFallback() {
        ArrayList<Location2> addresses = new ArrayList<>(Arrays.asList(
                studio("2 E Camelback Rd", "Phoenix", "Phoenix Studio"), studio("1 Nowhere Ln", "Tucson", "Tucson Studio")));
        // Only addresses that resolve are kept, so Tucson drops out; its failed query is tried
        // again without the business name, as the third logged query shows.
        ArrayList<Location> found = Geocoder.geocodeAll(addresses);
        assertEquals(1, found.size());
        assertEquals(33.5094, found.get(0).getLatitude(), 1e-9);
        assertEquals(Arrays.asList("Phoenix Studio 2 E Camelback Rd Phoenix AZ", "Tucson Studio 1 Nowhere Ln Tucson AZ",
                "1 Nowhere Ln Tucson AZ"), server.geocodeQueries);

        final List<Location> delivered = new ArrayList<>();
        Geocoder geocoder = new Geocoder();
        // startGeocoding hands its results to listener once the looper is idled; each call
        // delivers its own, one per call here, the second being Phoenix again.
        geocoder.listener = delivered::addAll;
        geocoder.startGeocoding(addresses);
        idle();
        geocoder.startGeocoding(new ArrayList<>(addresses.subList(0, 1)));
        idle();
        assertEquals(2, delivered.size());
        assertEquals(-112.0731, delivered.get(1).getLongitude(), 1e-9);

        // With the server's keys cleared nothing resolves, and no retry query is logged, so just
        // the two first queries appear.
        server.geocoderKeys.clear();
        server.geocodeQueries.clear();
        assertTrue(Geocoder.geocodeAll(addresses).isEmpty());
        assertEquals(Arrays.asList("Phoenix Studio 2 E Camelback Rd Phoenix AZ", "Tucson Studio 1 Nowhere Ln Tucson AZ"),
                server.geocodeQueries);
    }

    @Test
    public void locationParserReadsResultsAndErrors() {
        LocationResponseParser parser = new LocationResponseParser();
        // sort orders by ID; the entry without Phone is dropped, leaving A (ID 1) and then B in
        // Mesa.
        parser.sort = true;
        assertEquals("ok", parser.parseLocations("{\"IsSuccess\":true,\"ErrorMessage\":null,\"Results\":["
                + "{\"ID\":3,\"BusinessName\":\"C\",\"Address\":{\"Street1\":\"s\",\"City\":\"Tempe\",\"State\":\"AZ\",\"Country\":{\"ID\":1,\"Name\":\"USA\"}}},"
                + "{\"ID\":2,\"BusinessName\":\"B\",\"Phone\":\"1\",\"Address\":{\"Street1\":\"s\",\"City\":\"Mesa\",\"State\":\"AZ\",\"Country\":{\"ID\":1,\"Name\":\"USA\"}}},"
                + "{\"ID\":1,\"BusinessName\":\"A\",\"Phone\":\"1\",\"Address\":{\"Street1\":\"s\",\"City\":\"Chandler\",\"State\":\"AZ\",\"Country\":{\"ID\":1,\"Name\":\"USA\"}}}]}"));
        assertEquals(2, parser.locations.size());
        assertEquals("1", parser.locations.get(0).id);
        assertEquals("Mesa", parser.locations.get(1).city);
        // A failed response returns its ErrorMessage, and the message is also kept in
        // errorMessage.
        assertEquals("Server busy", new LocationResponseParser().parseLocations("{\"IsSuccess\":false,\"ErrorMessage\":\"Server busy\"}"));
        LocationResponseParser expired = new LocationResponseParser();
        expired.parseLocations("{\"IsSuccess\":false,\"ErrorMessage\":\"invalid access token\"}");
        assertEquals("invalid access token", expired.errorMessage);
    }

    @Test
    public void appointmentParserSplitsPastFromUpcoming() {
        // Appointment 1 at studio 2584 is upcoming and takes the studio's name; 2 is cancelled, at
        // unknown location 9, and is listed but not upcoming; 3 has its treatments emptied by
        // replaceAll, and the parsed list holds only the other two.
        ArrayList<Location2> studios = new ArrayList<>(Arrays.asList(new Location2("s", "2584", "USA", "AZ", "Chandler", "Chandler Studio", "1", 0L)));
        AppointmentResponseParser parser = new AppointmentResponseParser(studios);
        String appointment = "{\"ID\":%d,\"IsCancelled\":%s,\"StartDateTimeOffset\":\"%s\",\"StartDateTime\":\"/Date(%d-0700)/\",\"LocationID\":%s,"
                + "\"AppointmentTreatments\":[{\"Treatment\":{\"Name\":\"Blowout\"}},{\"Treatment\":{\"Name\":\"Lash Strip\"}}],\"Customer\":{\"FirstName\":\"Ada\",\"LastName\":\"Lane\"}}";
        assertEquals("ok", parser.parseAppointments("{\"IsSuccess\":true,\"Appointments\":["
                + String.format(appointment, 3, "false", "2099-01-04T10:00:00-07:00", 4071229200000L, "2584").replaceAll("\\[\\{.*\\}\\]", "[]") + ","
                + String.format(appointment, 1, "false", "2099-01-05T10:00:00-07:00", java.time.OffsetDateTime.parse("2099-01-05T10:00:00-07:00").toInstant().toEpochMilli(), "2584") + ","
                + String.format(appointment, 2, "true", "2099-01-06T10:00:00-07:00", java.time.OffsetDateTime.parse("2099-01-06T10:00:00-07:00").toInstant().toEpochMilli(), "9") + "]}"));
        assertEquals(2, parser.appointments.size());
        assertTrue(parser.appointments.get(0).upcoming);
        assertEquals("Chandler Studio", parser.appointments.get(0).location);
        // Treatment names are joined by " \n ", the time is shown as 10:00 A.M., and startDate
        // drops the -0700 offset.
        assertEquals("Blowout \n Lash Strip", parser.appointments.get(0).service);
        assertEquals("10:00 A.M.", parser.appointments.get(0).time);
        assertEquals("/Date(" + java.time.OffsetDateTime.parse("2099-01-05T10:00:00-07:00").toInstant().toEpochMilli() + ")/",
                parser.appointments.get(0).startDate);
        assertFalse(parser.appointments.get(1).upcoming);
        assertEquals("Not found location.", parser.appointments.get(1).location);

        AppointmentResponseParser refused = new AppointmentResponseParser(studios);
        // Argument errors win over ErrorMessage here: the argument name and its message are joined
        // by a space.
        assertEquals("ID is required.", refused.parseAppointments("{\"IsSuccess\":false,\"ErrorMessage\":\"x\",\"ArgumentErrors\":[{\"ArgumentName\":\"ID\",\"ErrorMessage\":\"is required.\"}]}"));
    }

    @Test
    public void simpleParserReadsSuccessAndErrors() {
        assertEquals("ok", new SimpleResponseParser().parseResponse("{\"IsSuccess\":true}"));
        SimpleResponseParser refused = new SimpleResponseParser();
        // Unlike the appointment parser, this one returns ErrorMessage and keeps the joined
        // argument error apart in argumentError.
        assertEquals("Busy", refused.parseResponse("{\"IsSuccess\":false,\"ErrorMessage\":\"Busy\",\"ArgumentErrors\":[{\"ArgumentName\":\"Number\",\"ErrorMessage\":\"is wrong.\"}]}"));
        assertEquals("Number is wrong.", refused.argumentError);
        assertEquals("invalid access token", new SimpleResponseParser().parseResponse("{\"IsSuccess\":false,\"ErrorMessage\":\"invalid access token\"}"));
        // Text that is not JSON gives Unknown error.
        assertEquals("Unknown error", new SimpleResponseParser().parseResponse("oops"));
    }

    @Test
    public void textHelperBuildsPrintsAndMatches() throws Exception {
        // startBuilder gives a builder seeded with the prefix.
        assertEquals("tel:123", TextHelper.startBuilder("tel:").append(123).toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // printLine writes the prefix, the value and then the platform line separator.
        TextHelper.printLine("Key: ", "value", new PrintStream(out, true));
        assertEquals("Key: value" + System.lineSeparator(), out.toString());
        EditText field = new EditText(context());
        field.setText("12/2030");
        // The pattern must match the whole text, so "12" alone fails against 12/2030.
        assertTrue(TextHelper.matchesText(field, "\\d\\d/\\d{4}"));
        assertFalse(TextHelper.matchesText(field, "12"));
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        parser.next();
        // The position text comes from the parser, so only the prefix, the suffix and that
        // something was added between them are checked.
        String described = TextHelper.appendWithPosition(parser, new StringBuilder("at "), "!");
        assertTrue(described.startsWith("at ") && described.endsWith("!") && described.length() > 4);
    }

    @Test
    public void gravityLayoutParamsFromAttributesParamsAndSize() {
        // layout_gravity center resolves to 17 (Gravity.CENTER), which the copy constructor keeps.
        // Plain LayoutParams carry no gravity, giving 0, and the width/height constructor defaults
        // to 8388627, Gravity.START | Gravity.CENTER_VERTICAL.
        GravityLayoutParams fromXml = new GravityLayoutParams(context(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "center").build());
        assertEquals(17, fromXml.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fromXml.width);
        assertEquals(17, new GravityLayoutParams(fromXml).gravity);
        assertEquals(0, new GravityLayoutParams(new ViewGroup.LayoutParams(5, 6)).gravity);
        GravityLayoutParams sized = new GravityLayoutParams(5, 6);
        assertEquals(8388627, sized.gravity);
        assertEquals(6, sized.height);
    }

    /**
     * Returns whatever cursor the test put in next, so filtering runs without a content provider.
     */
    static class FixedSuggestions extends SuggestionsAdapter {
        Cursor next;

        FixedSuggestions(Context context, View searchView) {
            super(context, searchView, null);
        }

        @Override
        public Cursor querySuggestions(android.app.SearchableInfo searchable, String query, int limit) {
            return next;
        }
    }

    @Test
    public void suggestionFilterPublishesTheNewCursor() {
        // Reports VISIBLE for its window although it is attached to none, so only the view's own
        // visibility changes between the filter runs.
        View searchView = new View(context()) {
            @Override
            public int getWindowVisibility() {
                return VISIBLE;
            }
        };
        FixedSuggestions adapter = new FixedSuggestions(context(), searchView);
        SuggestionFilter filter = new SuggestionFilter(adapter);
        MatrixCursor first = new MatrixCursor(new String[]{"_id", "suggest_text_1"});
        first.addRow(new Object[]{1, "Blowout"});
        adapter.next = first;
        // performFiltering runs the query and publishResults swaps the cursor into the adapter;
        // convertResultToString reads suggest_text_1 of the cursor's current row.
        filter.publishResults("Blo", filter.performFiltering("Blo"));
        assertSame(first, adapter.cursor);
        first.moveToFirst();
        assertEquals("Blowout", filter.convertResultToString(first));

        // While the search view is GONE, the new cursor is not published and the first one stays.
        // Once VISIBLE again, the new cursor is swapped in and the first is closed.
        adapter.next = new MatrixCursor(new String[]{"_id"});
        searchView.setVisibility(View.GONE);
        filter.publishResults("Bl", filter.performFiltering("Bl"));
        assertSame(first, adapter.cursor);
        searchView.setVisibility(View.VISIBLE);
        filter.publishResults("Bl", filter.performFiltering("Bl"));
        assertTrue(first.isClosed());
    }
}
