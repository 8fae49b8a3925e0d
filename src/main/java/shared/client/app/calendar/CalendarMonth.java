/*
 * Builds one month of the booking calendar as a vertical layout: a title cell, then rows of up to
 * seven day cells starting on Sunday. Blank cells pad the first row up to the weekday of the 1st.
 * Each real day gets a listener that calls searchTimes on the CalendarActivity serving as this
 * view's context, passing the year, the month as given, the day, the month name and the weekday
 * name.
 */
package shared.client.app.calendar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.primp.calendar.CalendarActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One month of the booking calendar: its name, then its days in weeks from Sunday. A tap on a day
 * asks the CalendarActivity it sits in for that day's free times.
 */
public class CalendarMonth extends LinearLayout {

    public CalendarMonth(Context context, int month, int year) {
        super(context);
        setOrientation(VERTICAL);
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, including the time, before the month is set.
        calendar.clear();
        calendar.set(year, month, 1);
        // With Locale.US the title reads the same on every device, for example "March 2015".
        final String monthName = new SimpleDateFormat("MMMM", Locale.US).format(calendar.getTime());
        addView(cell(monthName + " " + year));

        LinearLayout week = null;
        // getActualMaximum gives the month's real length, such as 29 for February in a leap year.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The loop starts at or below 1 to leave room for padding. If the 1st is a Wednesday,
        // DAY_OF_WEEK is 4 and SUNDAY is 1, so the loop starts at -2. Days -2, -1 and 0 become
        // blank cells, and 1 lands in the fourth column.
        for (int dayOfMonth = 1 - (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY); dayOfMonth <= lastDay; dayOfMonth++) {
            // A new row starts every seven cells.
            if (week == null || week.getChildCount() == 7) {
                week = new LinearLayout(context);
                addView(week);
            }
            TextView cell = cell(dayOfMonth > 0 ? String.valueOf(dayOfMonth) : "");
            // Zero width with weight 1 shares the row's width equally among its cells.
            week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (dayOfMonth > 0) {
                // The calendar is moved to this day so the weekday name formatted next belongs to
                // it.
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                final int day = dayOfMonth;
                final String weekdayName = new SimpleDateFormat("EEEE", Locale.US).format(calendar.getTime());
                // The cast throws if this view sits in any context other than a CalendarActivity.
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CalendarActivity) getContext()).searchTimes(year, month, day, monthName, weekdayName);
                    }
                });
            }
        }
    }

    /**
     * Day and title cells are centred text with 16 px of padding above and below.
     */
    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 16, 0, 16);
        return view;
    }
}
