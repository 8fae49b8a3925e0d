/*
 * Feeds a list of services to a list view, one row per item showing name, duration and price, and
 * turns a tap on a row into the activity's confirm dialog with that row's position. Rows are
 * recycled and only rebound when their tag does not match the item at the position.
 */
package app.service.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.application.primp.R;
import com.application.primp.service.ServiceActivity;

import java.util.ArrayList;

public class ServiceAdapter  extends BaseAdapter {
    public ArrayList<ServiceItem> items;

    public ServiceActivity activity;
    /**
     * Holds the item bound most recently in getView and is overwritten on each rebind, so it is
     * not tied to any one row.
     */
    public ServiceItem current = null;

    public ServiceAdapter(ServiceActivity activity,
	    ArrayList<ServiceItem> items,
	    String locationId, String locationName, String locationDisplayName, String serviceType) {
	this.items = items;
	this.activity = activity;
    }

    @Override
    public int getCount() {
	return items.size();
    }

    @Override
    public Object getItem(int arg0) {
	// Returns null here and 0 in getItemId, so rows must be looked up by position in items.
	return null;
    }

    @Override
    public long getItemId(int arg0) {
	return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {


	if (v == null) {
	    LayoutInflater mInflater = activity.getLayoutInflater();
	    v = mInflater.inflate(R.layout.row_service, null);
	}
	// The tag holds the name last drawn into this row, so a recycled row whose tag is that same
	// name object skips the rebinding below.
	if (v.getTag() != items.get(position).name) {

	    current = items.get(position);
	    v.setTag(current.name);

	    TextView txt1 = (TextView) v.findViewById(R.id.text_service1);
	    // With name "Cut", duration "30" and price 25, this shows "Cut (30 min. $25)" with the
	    // bracketed part colored.
	    txt1.setText(Html.fromHtml(current.name + " <font color='#66CDCC'>(" + current.duration + " min. $" + current.price + ")</font>"), TextView.BufferType.SPANNABLE);

	    v.setOnClickListener(new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    // position is final and captured here, so the dialog receives the position this row was
	    // bound at.
	    activity.showConfirmDialog("Would you like to add another service?", position);
	}
	    });
	}

	return v;

    }


}
