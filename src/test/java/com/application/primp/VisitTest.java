package com.application.primp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.application.primp.appointment.AppointmentActivity;
import com.application.primp.findprimp.FindPrimpActivity;
import com.application.primp.giftprimp.GiftPrimpActivity;
import com.application.primp.menu.MenuActivity;
import com.application.primp.servicetype.ServiceTypeActivity;

import app.calendar.CalendarEvent;
import app.storage.AppUtils;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My appointments, find a studio and gift card, against the stand-in. */
public class VisitTest extends StandInCase {

    /**
     * Passing no recycled view makes the adapter build a fresh row from its current data. Clicks
     * on the row's buttons run the adapter's listeners.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void appointmentsShowUpcomingFirstAndCallTheStudio() throws Exception {
        signedIn();
        // One appointment lies three days past, at another studio, and one lies two days ahead.
        // The upcoming one must come first, and the past one must have no contact button.
        appointment(5001, -72).put("LocationID", 2586);
        appointment(5002, 48);
        // Granting CALL_PHONE lets CALL NOW start the tel: intent that is checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppointmentActivity appointments = start(AppointmentActivity.class, null);
        View upcoming = row(appointments.appointmentList, 0);
        View past = row(appointments.appointmentList, 1);
        assertTrue(visibleTexts(upcoming).startsWith("Appointment #1\nPrimp and Blow Chandler\n"));
        assertTrue(visibleTexts(past).startsWith("Past/Cancel Appointment #2\n"));
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.button_cancel_appointment).getVisibility());
        assertEquals(View.INVISIBLE, past.findViewById(R.id.button_contact_appointment).getVisibility());

        click(upcoming.findViewById(R.id.button_contact_appointment));
        press(dialog(), "CALL NOW");
        assertEquals("tel:2025550102", shadowOf(appointments).getNextStartedActivity().getData().toString());
    }

    @Test
    public void cancellingAheadCancelsAtTheServerAndDeletesTheEvent() throws Exception {
        signedIn();
        JSONObject booked = appointment(5002, 48);
        ArrayList<CalendarEvent> events = new ArrayList<>();
        // The first event's start is the appointment's own start in /Date(millis-0700)/ form,
        // which ties event 77 to it. Event 78 has another start and must stay saved.
        events.add(new CalendarEvent("01/01/2099", "10:00", "/Date(" + booked.getLong("start") + "-0700)/", 77));
        events.add(new CalendarEvent("01/01/2099", "12:00", "/Date(1-0700)/", 78));
        AppUtils.saveObject(context(), "KEYevents", events);
        AppointmentActivity appointments = start(AppointmentActivity.class, null);
        click(row(appointments.appointmentList, 0).findViewById(R.id.button_cancel_appointment));
        press(dialog(), "YES");
        assertTrue(server.appointments.get(5002).getBoolean("IsCancelled"));
        Dialog notice = dialog();
        assertTrue(visibleTexts(notice.getWindow().getDecorView()).contains("An appointment Cancelled Successfully!"));
        press(notice, "OK");
        // After OK, event 77 is deleted through the content resolver, and the saved list keeps
        // only event 78.
        assertEquals("content://com.android.calendar/events/77",
                shadowOf(context().getContentResolver()).getDeletedUris().get(0).toString());
        try (ObjectInputStream in = new ObjectInputStream(context().openFileInput("KEYevents"))) {
            List<CalendarEvent> left = (List<CalendarEvent>) in.readObject();
            assertEquals(1, left.size());
            assertEquals(78, left.get(0).eventId);
        }
        // Closing the notice starts the appointment list again.
        next(AppointmentActivity.class);
    }

    @Test
    public void cancellingTooLateOffersACallAndNoneShowsTheNotice() throws Exception {
        signedIn();
        AppointmentActivity appointments = start(AppointmentActivity.class, null);
        // With no appointments, the screen shows an alert instead of rows.
        assertEquals("You don't have any appointment scheduled at this time.", alertMessage());

        // Three hours ahead is under the four hours' notice, so the cancel is refused and a call
        // is offered.
        appointment(5003, 3);
        appointments = start(AppointmentActivity.class, null);
        click(row(appointments.appointmentList, 0).findViewById(R.id.button_cancel_appointment));
        press(dialog(), "YES");
        Dialog notice = dialog();
        assertTrue(visibleTexts(notice.getWindow().getDecorView()).contains("We require 4 hours notice"));
        assertFalse(server.appointments.get(5003).getBoolean("IsCancelled"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        press(notice, "CALL NOW");
        assertEquals("tel:2025550102", shadowOf(appointments).getNextStartedActivity().getData().toString());
    }

    @Test
    public void appointmentsLoadTheStudiosFirstAfterANewTokenOrARetry() throws Exception {
        signedIn();
        appointment(5002, 48);
        prefs("bloPreferences").edit().putString("access", "expired").commit();
        AppointmentActivity appointments = start(AppointmentActivity.class, null);
        assertTrue(visibleTexts(row(appointments.appointmentList, 0)).startsWith("Appointment #1\nPrimp and Blow Chandler\n"));

        prefs("bloPreferences").edit().remove("lastUpdate").putString("baseUrl", "http://127.0.0.1:1/v5/").commit();
        appointments = start(AppointmentActivity.class, null);
        prefs("bloPreferences").edit().putString("baseUrl", server.baseUrl()).commit();
        press(dialog(), "RETRY");
        assertTrue(visibleTexts(row(appointments.appointmentList, 0)).startsWith("Appointment #1\nPrimp and Blow Chandler\n"));
    }

    @Test
    public void findAStudioListsTheNearestFirstAndOpensItsServices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        FindPrimpActivity find = start(FindPrimpActivity.class, null);
        click(find.locationButton);
        // After the location button, a fix at these coordinates orders the list nearest first, and
        // the first row opens service types for studio 2585.
        BookingTest.fix(33.62, -111.93);
        assertTrue(BookingTest.rows(find.locationList).startsWith("15257 N Scottsdale Rd - Primp and Blow North Scottsdale, Scottsdale\n"));
        click(row(find.locationList, 0));
        assertEquals("2585", next(ServiceTypeActivity.class).locationChosen);

        // Leaving before a fix stops the location updates.
        back(start(FindPrimpActivity.class, null));
        // Starting another screen destroys the finder that went back, and it must leave no
        // location update listeners registered.
        start(MenuActivity.class, null);
        assertTrue(shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void giftCardListsEachStudioOnceAndOpensItsAccountPage() {
        GiftPrimpActivity gift = start(GiftPrimpActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission result is delivered directly, with both permissions granted.
        gift.onRequestPermissionsResult(3326, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        click(gift.locationButton1);
        BookingTest.fix(33.51, -112.07);
        BookingTest.fix(33.51, -112.07);
        // Three rows, one per studio, even though the fix was delivered twice.
        assertEquals(3, gift.locationList.getAdapter().getCount());
        assertTrue(BookingTest.rows(gift.locationList).startsWith("2 E Camelback Rd - Primp and Blow Phoenix, Phoenix\n"));
        click(gift.locationButton1);
        click(row(gift.locationList, 0));
        // Tapping a row starts an ACTION_VIEW intent for the studio's web page.
        Intent page = shadowOf(gift).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.secure-booker.com/studiophoenix", page.getData().toString());
    }
}
