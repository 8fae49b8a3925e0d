package com.common.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import app.location.Location2;
import app.location.LocationAdapter;

import java.util.ArrayList;

/**
 * Gift card locations: rows as in the locations list, but a tap opens the location's account
 * page, where its gift cards are sold.
 */
public class GiftLocationAdapter extends LocationAdapter {

    public ArrayList<String> accountNames;

    public GiftLocationAdapter(Activity activity, ArrayList<Location2> items, ArrayList<String> accountNames) {
        super(activity, items);
        this.accountNames = accountNames;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.secure-booker.com/" + accountNames.get(position))));
            }
        });
        return view;
    }
}
