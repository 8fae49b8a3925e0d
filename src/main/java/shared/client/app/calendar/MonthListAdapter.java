/*
 * Adapts a list of prebuilt CalendarMonth views. Each position's row is the stored month view
 * itself, and its position doubles as its id.
 */
package shared.client.app.calendar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Lists the calendar's months, each row being the month's own view.
 */
public class MonthListAdapter extends BaseAdapter {

    public Activity activity;
    public ArrayList<CalendarMonth> months;

    public MonthListAdapter(Activity activity, ArrayList<CalendarMonth> months) {
        this.activity = activity;
        this.months = months;
    }

    @Override
    public int getCount() {
        return months.size();
    }

    @Override
    public Object getItem(int position) {
        return months.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids carry no meaning of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. The same stored view is returned every time, so each month keeps
        // the cells and listeners it was built with.
        return months.get(position);
    }
}
