/*
 * Acts as the call dialog's CALL NOW button, closing the dialog and then dialing the number in the
 * adapter's phoneNumber. When CALL_PHONE is not granted, it only requests that permission with
 * AppointmentAdapter.REQUEST_CONSTANT and dials nothing on this click; otherwise it starts an
 * ACTION_DIAL intent.
 */
package app.appointment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import app.storage.AppUtils;
import app.text.TextHelper;

public class DialPhoneClickListener implements View.OnClickListener {
    public final AppointmentAdapter adapter;
    public final Dialog dialog;
    public  final Context context;

    public DialPhoneClickListener(final AppointmentAdapter adapter, Dialog dialog, Context context) {
        super();

        this.adapter = adapter;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(final View view) {
        // The dialog is dismissed first, so it closes whether dialing or a permission prompt
        // follows.
        dialog.dismiss();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
           // context must be an Activity, or the cast throws.
           ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CALL_PHONE}, AppointmentAdapter.REQUEST_CONSTANT);
        } else {
            // phoneNumber is read at click time, so it holds the location saved by the latest
            // contact click.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(TextHelper.startBuilder("tel:").append(AppUtils.findPhoneNumber(adapter.phoneNumber)).toString()));
            context.startActivity(callIntent);
        }
    }
}
