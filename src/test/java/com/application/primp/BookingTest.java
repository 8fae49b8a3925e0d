/*
 * Drives one booking through the app's screens under Robolectric, one step per test: the location
 * list, service type and services, calendar day, time, note and confirmation, card entry,
 * cancellation policy and fingerprint prompt. Each test builds its screen's launching Intent with
 * booking(), which carries the extras earlier screens would pass, so a screen can be tested
 * without walking through the ones before it. slot() gives every test the same future Monday at
 * 10:00, offset -07:00. Results are checked in three places: the rows and texts the screens show,
 * the appointments recorded by server, and the stored preferences. Tests that need a card already
 * kept on the account call bookedWithACard first.
 */
package com.application.primp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.application.primp.addservice.AddServiceActivity;
import com.application.primp.appointmentsummary.AppointmentSummaryActivity;
import com.application.primp.calendar.CalendarActivity;
import com.application.primp.cancellation.CancellationActivity;
import com.application.primp.card.CardActivity;
import com.application.primp.confirmation.ConfirmationActivity;
import com.application.primp.location.LocationActivity;
import com.application.primp.menu.MenuActivity;
import com.application.primp.notes.NotesActivity;
import com.application.primp.service.ServiceActivity;
import com.application.primp.servicetype.ServiceTypeActivity;
import com.application.primp.time.TimeActivity;

import java.io.ObjectInputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.calendar.CalendarEvent;
import app.helper.SessionStore;

/** One booking through location, services, day, time, note, policy, card and fingerprint. */
public class BookingTest extends StandInCase {

    /** A Monday ten days or more ahead, at the studios' 10 a.m. */
    static String slot() {
        // plusDays(10) followed by next(MONDAY) always moves strictly past that day, so the slot
        // is 11 to 17 days out; for example, if today at -07:00 is a Wednesday, +10 is a Saturday
        // and the next Monday is 12 days away. The date is taken at -07:00 rather than the JVM
        // zone, so it agrees with the offset in the appended time.
        return LocalDate.now(ZoneOffset.of("-07:00")).plusDays(10).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                + "T10:00:00-07:00";
    }

    /**
     * Sets the extras a screen expects from the screens before it: studio 2584, service 1001
     * Blowout of 45 minutes, the given time and the note. A test changes single extras by calling
     * putExtra again on the returned Intent, which overwrites the value under that key.
     */
    static Intent booking(Class<?> screen, String time) {
        return new Intent(context(), screen).putExtra("LOCATION_CHOOSED", "2584")
                .putExtra("LOCATION_NAME", "Primp and Blow Chandler")
                .putExtra("LOCATION_USER_DISPLAY", "3111 W Chandler Blvd - Primp and Blow Chandler, Chandler")
                .putExtra("SERVICE_CHOOSED", "1001").putExtra("SERVICE_NAME", "Blowout").putExtra("SERVICE_TYPE", "170")
                .putExtra("SERVICE_DURATION", "45").putExtra("DAY", "Monday").putExtra("DAY_FORMATTED", "day")
                .putExtra("TIME_ARRAY", time + ",").putExtra("TIME", time).putExtra("TIME_FORMATTED", "10:00 A.M.")
                .putExtra("NOTE", "Curls please");
    }

    /**
     * Builds each row through getView with no recycled view, so rows that would be off screen are
     * included too; an empty adapter gives an empty string.
     */
    static String rows(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts.toString();
    }

    /**
     * Pushes one GPS fix through the shadow LocationManager to its registered listeners, then
     * idles so the listener's work has run before the caller reads the list.
     */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @Test
    public void locationListsTheStudiosNearestFirst() {
        // Both location permissions are granted before the screen starts, ahead of the nearby
        // button being tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationActivity location = start(LocationActivity.class, null);
        click(location.nearbyButton);
        // The same point LibraryTest measures from; the list must show Chandler at 7 miles, then
        // Phoenix at 19 and North Scottsdale at 20, each address followed by its miles line.
        fix(33.35, -111.79);
        String shown = rows(location.locationList);
        assertTrue(shown, shown.matches("(?s)3111 W Chandler Blvd - Primp and Blow Chandler, Chandler\n7 Miles\n"
                + "2 E Camelback Rd.*\n19 Miles\n15257 N Scottsdale Rd.*\n20 Miles\n"));

        // The cached list has no miles lines and a different order: Chandler, North Scottsdale,
        // Phoenix.
        click(location.cachedButton);
        assertEquals("3111 W Chandler Blvd - Primp and Blow Chandler, Chandler\n"
                + "15257 N Scottsdale Rd - Primp and Blow North Scottsdale, Scottsdale\n"
                + "2 E Camelback Rd - Primp and Blow Phoenix, Phoenix\n", rows(location.locationList));

        // Tapping the first row passes its ID, 2584, on to ServiceTypeActivity.
        click(location.locationList.getAdapter().getView(0, null, location.locationList));
        ServiceTypeActivity types = next(ServiceTypeActivity.class);
        assertEquals("2584", types.locationChosen);

        // Leaving before a fix stops the location updates.
        back(start(LocationActivity.class, null));
        start(MenuActivity.class, null);
        // Checked after a second screen has started, so the location screen has gone through its
        // stop.
        assertTrue(shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void servicesOfTheTypeThenAnotherOrTheCalendar() throws Exception {
        signedIn();
        // selectedIds is static and survives from test to test, so it is reset before the first
        // service is picked.
        ServiceActivity.selectedIds = null;
        ServiceTypeActivity types = start(ServiceTypeActivity.class, booking(ServiceTypeActivity.class, slot()));
        click(types.blowTypeButton);
        ServiceActivity services = next(ServiceActivity.class);
        assertEquals("Blowout (45 min. $45)\nBlowout with Braid (60 min. $60)\n", rows(services.treatmentsListView));

        // Row 1 is Blowout with Braid, 60 minutes; answering Yes leads to AddServiceActivity to
        // choose another type.
        click(services.treatmentsListView.getAdapter().getView(1, null, services.treatmentsListView));
        press(dialog(), "Yes");
        AddServiceActivity another = next(AddServiceActivity.class);
        click(another.makeupTypeButton);
        services = next(ServiceActivity.class);
        // The replace turns the $45 in the literal into $55, so Makeup Application is expected at
        // $55.
        assertEquals("Lash Strip (15 min. $20)\nMakeup Application (45 min. $45)\n".replace("$45", "$55"),
                rows(services.treatmentsListView));
        click(services.treatmentsListView.getAdapter().getView(0, null, services.treatmentsListView));
        // No ends the choosing; both picks reach the calendar joined by '!' in the order picked:
        // IDs 1002 and 1004, durations 60 and 15.
        press(dialog(), "No");
        CalendarActivity calendar = next(CalendarActivity.class);
        assertEquals("1002!1004", calendar.serviceChoosed);
        assertEquals("60!15", calendar.serviceDuration);
    }

    CalendarActivity calendar() throws Exception {
        signedIn();
        // Signs in first; the calendar screen starts with the common booking extras.
        return start(CalendarActivity.class, booking(CalendarActivity.class, slot()));
    }

    /** Taps the given day in the second month of the calendar. */
    void tapDay(CalendarActivity calendar, int weekday) {
        // Walks forward from the first of next month to the first day with that weekday; if the
        // first is a Wednesday and Monday is asked for, it stops on the 6th. The view showing that
        // number is looked up inside months.get(1), the second month, so the day is never in the
        // past.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        click(find(calendar.months.get(1), String.valueOf(day.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void calendarListsSixMonthsAndFindsTheDaysTimes() throws Exception {
        CalendarActivity calendar = calendar();
        assertEquals(6, calendar.months.size());
        tapDay(calendar, Calendar.SUNDAY);
        // A Sunday gets the no-times alert, while a Monday opens TimeActivity with 19 rows, the
        // first two half an hour apart.
        assertEquals("Sorry, there are no times available for the date you have selected.", alertMessage());

        tapDay(calendar, Calendar.MONDAY);
        TimeActivity times = next(TimeActivity.class);
        assertEquals(19, times.timeList.getAdapter().getCount());
        assertTrue(rows(times.timeList).startsWith("9:00 A.M.\n9:30 A.M.\n"));
        assertTrue(times.day.startsWith("Monday "));
        // No dialog shown along the way may carry the new-access-token message.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(visibleTexts(shown.getWindow().getDecorView()).contains("new access token"));
        }
    }

    @Test
    public void timeAndNoteReachTheConfirmation() throws Exception {
        signedIn();
        TimeActivity times = start(TimeActivity.class, booking(TimeActivity.class, slot()));
        // Row 0 is the first time listed.
        click(times.timeList.getAdapter().getView(0, null, times.timeList));
        NotesActivity notes = next(NotesActivity.class);
        notes.noteInput.setText("Curls please");
        click(notes.nextButton);
        ConfirmationActivity confirmation = next(ConfirmationActivity.class);
        // booking() passes no customer name, so Ada Lane comes from the signed-in session.
        assertEquals("Primp and Blow Chandler\nMonday\n10:00 A.M.\nBlowout\nAda Lane\nCurls please\n",
                visibleTexts(confirmation.locationView) + visibleTexts(confirmation.dateView) + visibleTexts(confirmation.timeView)
                        + visibleTexts(confirmation.serviceView) + visibleTexts(confirmation.nameView) + visibleTexts(confirmation.notesView));
        // The confirmation keeps the full ISO slot, not the formatted 10:00 A.M.
        assertEquals(slot(), confirmation.time);
        click(confirmation.nextButton);
        next(CancellationActivity.class);
    }

    /**
     * Fills every card field, picks spinner entry 1 and taps continue, leaving the alert or
     * booking that follows for the caller to check; each call starts a fresh CardActivity.
     */
    CardActivity card(String number, String code, String expiry, String zip) {
        CardActivity card = start(CardActivity.class, booking(CardActivity.class, slot()));
        card.cardTypeSpinner.setSelection(1);
        card.cardNumber.setText(number);
        card.securityCode.setText(code);
        card.expiration.setText(expiry);
        card.billingZip.setText(zip);
        click(card.continueButton);
        return card;
    }

    @Test
    public void cardChecksItsFields() throws Exception {
        signedIn();
        // Each case breaks one rule while the other fields hold: an empty zip, a one-digit month
        // and year, an eight-digit number, then an expiry with no slash.
        card("4111111111111111", "123", "12/2035", "");
        assertEquals("You have to fill all fields!", alertMessage());
        card("4111111111111111", "123", "1/3", "85001");
        assertEquals("A valid date must be DD/YY or DD/YYYY!", alertMessage());
        card("41111111", "123", "12/2035", "85001");
        assertEquals("The card number is not correct!", alertMessage());
        card("4111111111111111", "123", "122035", "85001");
        assertEquals("The expiration date is not correct!", alertMessage());
        // None of the refused attempts may reach the server.
        assertTrue(server.appointments.isEmpty());
    }

    @Test
    public void cardBooksAddsToTheCalendarAndShowsTheSummary() throws Exception {
        signedIn();
        card("4111111111111111", "123", "12/2035", "85001");
        // The single appointment the server recorded.
        JSONObject booked = server.appointments.values().iterator().next();
        assertEquals(2584, booked.getInt("LocationID"));
        assertEquals("Curls please", booked.getString("Notes"));
        // The session keeps the card number masked down to its last four digits.
        assertEquals("************1111", new SessionStore(context()).getCardNumber());

        // Yes to the calendar prompt writes the events list to the KEYevents file, read back here
        // with Java serialization.
        press(dialog(), "Yes");
        try (ObjectInputStream in = new ObjectInputStream(context().openFileInput("KEYevents"))) {
            CalendarEvent event = ((List<CalendarEvent>) in.readObject()).get(0);
            // The event date is the booked start in milliseconds, in /Date(...-0700)/ form.
            assertEquals("/Date(" + booked.getLong("start") + "-0700)/", event.appointmentDate);
        }
        AppointmentSummaryActivity summary = next(AppointmentSummaryActivity.class);
        assertTrue(visibleTexts(summary.getWindow().getDecorView()).contains("Primp and Blow Chandler\nMonday\n10:00 A.M.\nBlowout\nAda Lane\nCurls please\n"));
        click(summary.nextButton);
        next(MenuActivity.class);
    }

    @Test
    public void eachServiceStartsAfterTheOneBefore() throws Exception {
        signedIn();
        // Three services of 45, 60 and 45 minutes replace the single one; the card type spinner is
        // left untouched.
        CardActivity card = start(CardActivity.class, booking(CardActivity.class, slot())
                .putExtra("SERVICE_CHOOSED", "1001!1002!1003").putExtra("SERVICE_DURATION", "45!60!45"));
        card.cardNumber.setText("4111111111111111");
        card.securityCode.setText("123");
        card.expiration.setText("12/2035");
        card.billingZip.setText("85001");
        click(card.continueButton);
        // Reads the body of the last request the appointment client sent.
        JSONArray slots = new JSONObject(card.appointmentApi.client.requestBody.toString())
                .getJSONArray("ItineraryTimeSlotList").getJSONObject(0).getJSONArray("TreatmentTimeSlots");
        // The second service is expected at 10:50 and the third at 11:40.
        assertEquals(slot().replace("T10:00", "T10:50"), slots.getJSONObject(1).getString("StartDateTimeOffset"));
        assertEquals(slot().replace("T10:00", "T11:40"), slots.getJSONObject(2).getString("StartDateTimeOffset"));
    }

    /** Signs in and books once with a new card, which the customer's account then keeps. */
    void bookedWithACard() throws Exception {
        signedIn();
        card("4111111111111111", "123", "12/2035", "85001");
        // No turns down adding the booking to the calendar.
        press(dialog(), "No");
        next(AppointmentSummaryActivity.class);
    }

    @Test
    public void policyShowsAndASavedCardBooksAtOnce() throws Exception {
        bookedWithACard();

        // 15:00 on the same day, so it does not collide with the 10:00 booking made first.
        String later = slot().replace("T10:00", "T15:00");
        CancellationActivity policy = start(CancellationActivity.class, booking(CancellationActivity.class, later));
        assertEquals("Cancel at least 4 hours ahead, or the full service price is charged.", policy.policyText.getText().toString());
        assertEquals("USE CARD ENDING IN ************1111", policy.primaryButton.getText().toString());
        // With the policy box not ticked, the primary button books nothing and the count stays at
        // 1.
        click(policy.primaryButton);
        assertEquals(1, server.appointments.size());
        click(policy.findViewById(R.id.checkbox_cancellation));
        click(policy.primaryButton);
        assertEquals(2, server.appointments.size());
        // Two dialogs follow the booking, answered Yes and then OK, before the summary opens.
        press(dialog(), "Yes");
        press(dialog(), "OK");
        next(AppointmentSummaryActivity.class);
    }

    @Test
    public void policyShowsBookingErrors() throws Exception {
        bookedWithACard();
        // Booking the 10:00 slot a second time is refused, and the server's message shows in the
        // dialog's message1 view.
        CancellationActivity policy = start(CancellationActivity.class, booking(CancellationActivity.class, slot()));
        click(policy.findViewById(R.id.checkbox_cancellation));
        click(policy.primaryButton);
        assertEquals("StartDateTimeOffset is not available.", ((TextView) dialog().findViewById(R.id.message1)).getText().toString());

        policy = start(CancellationActivity.class, booking(CancellationActivity.class, slot().replace("T10:00", "T15:00")));
        // The secondary button opens card entry with the stored expiry filled in; after booking
        // with code 456, that code is what MyAppSettings holds.
        click(policy.secondaryButton);
        CardActivity card = next(CardActivity.class);
        assertEquals("12/2035", card.expiration.getText().toString());
        card.cardNumber.setText("4111111111111111");
        card.securityCode.setText("456");
        click(card.continueButton);
        assertEquals(2, server.appointments.size());
        assertEquals("456", prefs("MyAppSettings").getString("security_code", null));
    }

    @Test
    public void policyIsFetchedAgainAfterANewTokenOrARetry() throws Exception {
        bookedWithACard();
        Intent later = booking(CancellationActivity.class, slot().replace("T10:00", "T15:00"));
        // An expired access token in bloPreferences must still end with the policy text on screen.
        prefs("bloPreferences").edit().putString("access", "expired").commit();
        CancellationActivity policy = start(CancellationActivity.class, later);
        assertEquals("Cancel at least 4 hours ahead, or the full service price is charged.", policy.policyText.getText().toString());

        // With cancellationTime removed and baseUrl pointed at a closed local port, the first
        // fetch fails; baseUrl is restored before RETRY is pressed, so the retry reaches the
        // server.
        prefs("bloPreferences").edit().remove("cancellationTime").putString("baseUrl", "http://127.0.0.1:1/v5/").commit();
        policy = start(CancellationActivity.class, later);
        prefs("bloPreferences").edit().putString("baseUrl", server.baseUrl()).commit();
        press(dialog(), "RETRY");
        assertEquals("Cancel at least 4 hours ahead, or the full service price is charged.", policy.policyText.getText().toString());
        // Neither policy screen booked anything; only the earlier booking is recorded.
        assertEquals(1, server.appointments.size());
    }

    @Test
    public void fingerprintSubmitsTheBookingOnlyOnSuccess() throws Exception {
        signedIn();
        // A stored security code, the permission and one enrolled fingerprint are set up before
        // the card screen starts, and the code field is left empty.
        prefs("MyAppSettings").edit().putString("security_code", "123").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(context().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        CardActivity card = start(CardActivity.class, booking(CardActivity.class, slot()));
        card.cardNumber.setText("4111111111111111");
        card.expiration.setText("12/2035");
        card.billingZip.setText("85001");
        // Two seconds of main-looper time pass before the prompt is expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Dialog prompt = dialog();
        assertTrue(visibleTexts(prompt.getWindow().getDecorView()).contains("Touch ID to login"));

        // A failed read keeps the prompt open and books nothing; only the later success closes it
        // and books once.
        fingerprints.authenticationFails();
        idle();
        assertTrue(prompt.isShowing());
        assertTrue(server.appointments.isEmpty());

        fingerprints.authenticationSucceeds();
        idle();
        assertFalse(prompt.isShowing());
        assertEquals(1, server.appointments.size());
    }
}
