/*
 * Adapter that lists each Location2's business name, reading straight from the list passed in
 * rather than a copy, so getCount and getItem reflect that list's current contents.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.location.Location2;

import com.application.primp.R;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter {

    public ArrayList<Location2> myData;
    public LayoutInflater inflater;

    public LocationAdapter(Context context, ArrayList<Location2> listData) {
        this.myData = listData;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return myData.size();
    }

    @Override
    public Object getItem(int position) {
        return myData.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated from my_spinner on every call instead of reusing convertView.
        // The layout must contain a TextView with id textview, or the setText call fails.
        convertView = inflater.inflate(R.layout.my_spinner, null);

        TextView name = (TextView) convertView.findViewById(R.id.textview);
        name.setText(myData.get(position).businessName);

        return convertView;
    }

}
