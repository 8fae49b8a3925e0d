package com.application.primp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.application.primp.appointment.AppointmentActivity;
import com.application.primp.appointmentsummary.AppointmentSummaryActivity;
import com.application.primp.calendar.CalendarActivity;
import com.application.primp.cancellation.CancellationActivity;
import com.application.primp.card.CardActivity;
import com.application.primp.confirmation.ConfirmationActivity;
import com.application.primp.service.ServiceActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the screens rest on: failure broadcasts, caches, the cancellation notice, months, card expiry. */
public class RulesTest extends StandInCase {

    @Test
    public void aBodyThatIsNotJsonCountsAsATimeout() {
        server.server.createContext("/html/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Swapping /v5/ for /html/ sends sign-in to that context, and the dialog must still read
        // Request timeout.
        prefs("bloPreferences").edit().putString("baseUrl", server.baseUrl().replace("/v5/", "/html/")).commit();
        signIn("ada@example.com", "secret1");
        assertTrue(visibleTexts(dialog().getWindow().getDecorView()).contains("Request timeout"));
    }

    @Test
    public void servicesAreCachedForADay() throws Exception {
        signedIn();
        Intent blowouts = BookingTest.booking(ServiceActivity.class, BookingTest.slot());
        server.data.getJSONArray("treatments").put(new JSONObject().put("ID", "1004").put("Name", "Bridal Trial")
                .put("Price", 90).put("SubCategory", 1701).put("Duration", 90));
        start(ServiceActivity.class, blowouts);
        // The first treatment is renamed after the first start. A row that still begins with
        // Blowout therefore shows that the second start used the cache.
        server.data.getJSONArray("treatments").getJSONObject(0).put("Name", "Silk Blowout");
        ServiceActivity cached = start(ServiceActivity.class, blowouts);
        assertTrue(BookingTest.rows(cached.treatmentsListView).startsWith("Blowout ("));
        assertFalse(BookingTest.rows(cached.treatmentsListView).contains("Bridal"));
        // A stored fetch time in the future counts as fresh: the start leaves the value untouched,
        // so no fetch rewrote it.
        prefs("bloPreferences").edit().putString("1702584", "1/1/2099 10:00").commit();
        start(ServiceActivity.class, blowouts);
        assertEquals("1/1/2099 10:00", prefs("bloPreferences").getString("1702584", null));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR_OF_DAY, -25);
        // Setting the time 25 hours back, in the M/d/yyyy H:m form the screen stores, makes the
        // cache older than a day, so the next start fetches the renamed treatment.
        prefs("bloPreferences").edit().putString("1702584", new SimpleDateFormat("M/d/yyyy H:m").format(yesterday.getTime())).commit();
        ServiceActivity fetched = start(ServiceActivity.class, blowouts);
        assertTrue(BookingTest.rows(fetched.treatmentsListView).contains("Silk Blowout ("));
    }

    @Test
    public void thePolicyIsCachedForADayAndGoingBackKeepsTheServices() throws Exception {
        signedIn();
        Intent booking = BookingTest.booking(CancellationActivity.class, BookingTest.slot());
        start(CancellationActivity.class, booking);
        server.data.getJSONArray("studios").getJSONObject(0).put("policy", "New policy.");
        CancellationActivity cached = start(CancellationActivity.class, booking);
        assertTrue(cached.policyText.getText().toString().startsWith("Cancel at least 4 hours"));

        // A cancellationTime long past makes the stored policy stale, so this start fetches New
        // policy.
        prefs("bloPreferences").edit().putString("cancellationTime", "1/1/2020 10:00").commit();
        CancellationActivity fetched = start(CancellationActivity.class, booking);
        assertEquals("New policy.", fetched.policyText.getText().toString());

        // Going back must start the confirmation screen with the booking's service id, 1001, still
        // set.
        fetched.previousPage(null);
        assertEquals("1001", next(ConfirmationActivity.class).serviceChosen);
    }

    @Test
    public void cancellingNeedsFourWholeHoursNotice() throws Exception {
        signedIn();
        // Sets up appointments 3.5 and 4.5 hours ahead. The list puts the sooner one first, so row
        // 0 is 5008 and row 1 is 5009, and only the second has four whole hours left.
        appointment(5008, 3.5);
        appointment(5009, 4.5);
        AppointmentActivity appointments = start(AppointmentActivity.class, null);
        click(VisitTest.row(appointments.appointmentList, 0).findViewById(R.id.button_cancel_appointment));
        press(dialog(), "YES");
        assertTrue(visibleTexts(dialog().getWindow().getDecorView()).contains("We require 4 hours notice"));
        assertFalse(server.appointments.get(5008).getBoolean("IsCancelled"));

        click(VisitTest.row(appointments.appointmentList, 1).findViewById(R.id.button_cancel_appointment));
        press(dialog(), "YES");
        assertTrue(server.appointments.get(5009).getBoolean("IsCancelled"));
    }

    @Test
    public void theCalendarRunsSixMonthsOnAcrossTheYear() throws Exception {
        signedIn();
        CalendarActivity calendar = start(CalendarActivity.class,
                BookingTest.booking(CalendarActivity.class, BookingTest.slot()));
        Calendar month = Calendar.getInstance();
        SimpleDateFormat title = new SimpleDateFormat("MMMM yyyy", Locale.US);
        for (int i = 0; i < 6; i++) {
            assertEquals(title.format(month.getTime()), visibleTexts(calendar.months.get(i)).split("\n")[0]);
            // Moving to day 1 before each add keeps month lengths out of the titles.
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Reads the /Date(millis)/ form: substring(6, length - 2) drops /Date( and )/, and the rest is
     * parsed as epoch milliseconds in the default zone. Calendar.MONTH is zero-based, so December
     * 2035 gives 2035 * 100 + 11 + 1 = 203512.
     */
    static int expiryMonth(JSONObject card) throws Exception {
        String expiry = card.getString("ExpirationDate");
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(Long.parseLong(expiry.substring(6, expiry.length() - 2)));
        return date.get(Calendar.YEAR) * 100 + date.get(Calendar.MONTH) + 1;
    }

    @Test
    public void cardExpiryKeepsItsMonthOnBothScreens() throws Exception {
        signedIn();
        CardActivity card = start(CardActivity.class, BookingTest.booking(CardActivity.class, BookingTest.slot()));
        card.cardNumber.setText("4111111111111111");
        card.securityCode.setText("123");
        // The expiry is entered with a two-digit year. The saved card must hold December 2035, and
        // reopening the card screen must show 12/2035.
        card.expiration.setText("12/35");
        card.billingZip.setText("85001");
        click(card.continueButton);
        press(dialog(), "No");
        next(AppointmentSummaryActivity.class);
        JSONObject saved = server.customers.values().iterator().next();
        assertEquals(203512, expiryMonth(saved.getJSONObject("CreditCard")));

        CardActivity again = start(CardActivity.class, BookingTest.booking(CardActivity.class, BookingTest.slot()));
        assertEquals("12/2035", again.expiration.getText().toString());

        CancellationActivity policy = start(CancellationActivity.class,
                BookingTest.booking(CancellationActivity.class, BookingTest.slot().replace("T10:00", "T16:00")));
        click(policy.findViewById(R.id.checkbox_cancellation));
        click(policy.primaryButton);
        assertEquals(2, server.appointments.size());
        assertEquals(203512, expiryMonth(saved.getJSONObject("CreditCard")));
    }
}
