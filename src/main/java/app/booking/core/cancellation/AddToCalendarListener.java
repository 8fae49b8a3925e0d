/*
 * Adds the appointment held by a CancellationActivity to the device calendar when the dialog's
 * button is tapped. onClick dismisses the dialog, has the activity reload its cached events, then
 * passes the activity's time, durations, name and location to the static addToCalendar. The
 * boolean it returns picks the success or error message. addToCalendar is public and static, so
 * ConfirmClickListener runs the same insert for CardActivity.
 */
package app.booking.core.cancellation;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import app.calendar.CalendarEvent;
import app.storage.AppUtils;

import com.application.primp.cancellation.CancellationActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * "Yes" to adding the booked appointment to the calendar: adds it, tells the customer, and the
 * message's OK opens the summary.
 */
public class AddToCalendarListener implements View.OnClickListener {

    public final CancellationActivity activity;
    public final Dialog dialog;
    public final Context context;

    public AddToCalendarListener(CancellationActivity activity, Dialog dialog, Context context) {
        this.activity = activity;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Runs before addToCalendar reads activity.calendarEvents, the list that the new event is
        // appended to and saved with.
        activity.loadCachedEvents();
        if (addToCalendar(activity, activity.calendarEvents, activity.time, activity.serviceDuration,
                activity.serviceName, activity.locationDisplay)) {
            activity.showMessageDialog("Calendar", "The appointment was added to your calendar.", context);
        } else {
            activity.showMessageDialog("Error", "Could not find a valid calendar on your device.", context);
        }
    }

    /**
     * Inserts the appointment starting at time ("yyyy-MM-ddTHH:mm:ss+hh:mm") and lasting the sum
     * of the "!"-joined durations into the device calendar, then appends it to events and saves
     * them as "KEYevents". Returns false when the calendar can't be written.
     */
    public static boolean addToCalendar(Context context, ArrayList<CalendarEvent> events, String time,
                                        String serviceDuration, String title, String location) {
        try {
            // The XXX pattern accepts an offset such as -07:00 or Z. A time that doesn't parse
            // throws, and the method returns false.
            Date start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(time);
            long minutes = 0;
            // Durations are minute counts joined by "!". For example, "30!45" gives 75 minutes, so
            // DTEND is the start plus 4,500,000 ms. An empty or non-numeric part throws
            // NumberFormatException, which ends in false.
            for (String duration : serviceDuration.split("!")) {
                minutes += Long.parseLong(duration.trim());
            }
            ContentValues values = new ContentValues();
            // The event always goes to calendar id 1. If the insert returns no uri,
            // ContentUris.parseId throws and the method returns false.
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.DTSTART, start.getTime());
            values.put(CalendarContract.Events.DTEND, start.getTime() + minutes * 60000);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            // The stored start rebuilds the server form from the input's offset. For a time ending
            // "-07:00", substring(19, 22) is "-07" and substring(23) is "00", giving
            // "/Date(millis-0700)/". The dd/MM/yyyy and HH:mm strings use the default time zone.
            events.add(new CalendarEvent(new SimpleDateFormat("dd/MM/yyyy").format(start),
                    new SimpleDateFormat("HH:mm").format(start),
                    "/Date(" + start.getTime() + time.substring(19, 22) + time.substring(23) + ")/",
                    ContentUris.parseId(uri)));
            // Saving after the add means the file also holds the new event.
            AppUtils.saveObject(context, "KEYevents", events);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
