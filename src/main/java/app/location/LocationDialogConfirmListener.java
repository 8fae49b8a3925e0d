/*
 * Click handler for a location screen dialog's confirm button: it closes the dialog, then calls
 * the location activity's previousPage with a null argument.
 */
package app.location;

import android.app.Dialog;
import android.view.View;

import com.application.primp.location.LocationActivity;

public class LocationDialogConfirmListener implements View.OnClickListener {

	public final LocationActivity activity;
	public final Dialog dialog;

	public LocationDialogConfirmListener(LocationActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.previousPage(null);
	};

}
