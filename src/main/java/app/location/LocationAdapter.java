/*
 * Fills a list with one row per location, showing its street, business name and city and, when not
 * zero, its distance in miles. Tapping a row closes the current screen and opens the service type
 * screen, passing the chosen location's id, name and display text.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.application.primp.R;
import com.application.primp.servicetype.ServiceTypeActivity;

import java.util.ArrayList;

import app.text.TextHelper;

public class LocationAdapter extends BaseAdapter {

	public ArrayList<Location2> items;
	public Activity activity;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = this.activity.getLayoutInflater().inflate(R.layout.row_location, null);

		// The tag is compared by reference, so a reused row is returned untouched only when it
		// already holds this very name object. Otherwise the row is refilled and retagged.
		if (convertView.getTag() == this.items.get(position).businessName)
			return(convertView);

		Location2 location = this.items.get(position);
		convertView.setTag(location.businessName);
		TextView locationNameTextView = (TextView) convertView.findViewById(R.id.textview_location);
		String locationAddress = location.street + " - " + location.businessName + ", " + location.city;
		StringBuilder locationDistance = TextHelper.startBuilder("<font color='#9fc5e8'>").append(location.distance).append(" Miles</font>");
		// A distance of 0 shows the plain address. Otherwise, say 2.5, HTML adds a second line
		// reading "2.5 Miles" in the given colour.
		locationNameTextView.setText((location.distance != 0)
							   ? Html.fromHtml(locationAddress + "<br/>" + locationDistance.toString())
							   : locationAddress);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.out.println(TextHelper.startBuilder("position= ").append(position));
				System.out.println(TextHelper.startBuilder("Length").append(items.size()));
				for (int i = 0; i < items.size(); i++) {
					System.out.println(items.get(i).businessName);
				}
				Intent intent = new Intent(activity, ServiceTypeActivity.class);
				intent.putExtra("LOCATION_CHOOSED", items.get(position).id);
				intent.putExtra("LOCATION_NAME", items.get(position).businessName);
				intent.putExtra("LOCATION_USER_DISPLAY", items.get(position).street + " - " + items.get(position).businessName + ", " + items.get(position).city);
				// The list screen is finished before the new one starts, so Back from the service
				// type screen does not return here.
				activity.finish();
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	public LocationAdapter(Activity activity, ArrayList<Location2> items) {
		this.items = items;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
