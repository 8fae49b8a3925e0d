/*
 * Binds each AppointmentItem in appointments to a row_appointment view, titling it by position and
 * upcoming state and filling in its location, date, time, service and name. Upcoming rows get two
 * buttons. The cancel button copies the chosen item, its numeric id and a time parsed from
 * startDate onto the activity, then asks the activity for a confirm dialog. The contact button
 * saves the item's location into phoneNumber and opens a call dialog. That dialog's CALL NOW
 * button (DialPhoneClickListener) and onRequestPermissionsResult both dial through phoneNumber, so
 * a contact click must set it before either runs.
 */
package app.appointment.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.storage.AppUtils;
import app.text.TextHelper;

import com.application.primp.R;
import com.application.primp.appointment.AppointmentActivity;

import java.util.ArrayList;

public class AppointmentAdapter extends BaseAdapter
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**Constant corresponding to permission request.*/
    static final int REQUEST_CONSTANT = 0x1;

    /**List of Appointment Items.*/
    public  ArrayList<AppointmentItem> appointments;

    /**Reference to parent activity.*/
    public  AppointmentActivity activity;

    /**Selected Appointment.*/
    public AppointmentItem selectedAppointment = null;

    /**
     * Location Phone number.
     */
    public String phoneNumber = "";

    /**
     * Keeps the caller's list itself rather than a copy, so getCount and getView reflect whatever
     * the caller later adds or removes.
     */
    public AppointmentAdapter(final  AppointmentActivity activity, final ArrayList<AppointmentItem> appointments) {
        super();

        this.activity = activity;
        this.appointments = appointments;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only REQUEST_CONSTANT, the code DialPhoneClickListener passes to requestPermissions, is
        // handled; any other code falls out of the switch and is ignored.
        switch (requestCode) {
            case REQUEST_CONSTANT: {

                // Only the first result is checked because a single permission is requested; an
                // empty array, as for an interrupted request, dials nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Builds the same tel: URI as DialPhoneClickListener from the number saved by
                    // the last contact click, so a found number 5551234 gives tel:5551234.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(TextHelper.startBuilder("tel:").append(AppUtils.findPhoneNumber(phoneNumber)).toString()));
                    activity.startActivity(callIntent);
                }
                return;
            }
        }
    }
    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A row is inflated only when there is no recycled view to reuse; with a null root, no
        // parent layout params are applied.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_appointment, null);
        }

        // The tags are compared by identity, so only the very same tag object skips the rebind,
        // and the old texts, button states and listeners stay in place.
        if (convertView.getTag() == appointments.get(position).tag) {

        }   // Same tag: the row already shows this appointment, no need to update
        else {
            // Each rebind overwrites this shared field, so the click handlers below read their own
            // row through position.
            selectedAppointment = appointments.get(position);
            // Tagging first lets a later getView for this item skip the rebind; the title uses a
            // one-based number, so position 0 reads Appointment #1 or Past/Cancel Appointment #1.
            convertView.setTag(selectedAppointment.tag);
            ((TextView) convertView.findViewById(R.id.title_message_row_appointment)).setText(selectedAppointment.upcoming ? "Appointment #" + (position + 1) : "Past/Cancel Appointment #" + (position + 1));
            ((TextView) convertView.findViewById(R.id.confirmation_location)).setText(selectedAppointment.location);
            ((TextView) convertView.findViewById(R.id.confirmation_date)).setText(selectedAppointment.date);
            ((TextView) convertView.findViewById(R.id.confirmation_time)).setText(selectedAppointment.time);
            ((TextView) convertView.findViewById(R.id.confirmation_service)).setText(selectedAppointment.service);
            ((TextView) convertView.findViewById(R.id.confirmation_name)).setText(selectedAppointment.name);

            Button btnCancelAppointment = (Button) convertView.findViewById(R.id.button_cancel_appointment);
            Button btn_contact = (Button)convertView.findViewById(R.id.button_contact_appointment);

            // Only upcoming items show the two buttons and get new click handlers, which replace
            // any handlers left on a recycled row.
            if(selectedAppointment.upcoming) {
                btnCancelAppointment.setVisibility(View.VISIBLE);
                btn_contact.setVisibility(View.VISIBLE);
                Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/LANENAR.ttf");
                btnCancelAppointment.setTypeface(font);
                btnCancelAppointment.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            System.out.println(TextHelper.startBuilder("Cancel Button Data :::")
                                            .append(selectedAppointment).toString()
                            );

                            System.out.println(TextHelper.startBuilder("Cancel Button Data 1111 :::")
                                            .append(appointments).toString()
                            );

                            AppointmentActivity activity =  AppointmentAdapter.this.activity;
                            // The id string must be a decimal integer, or parseInt throws
                            // NumberFormatException before any activity field is changed.
                            Integer appointmentId =  Integer.parseInt(appointments.get(position).id);
                            String timeString = appointments.get(position).startDate;
                            // appointmentToCancel, appointmentId and appointmentTime are all set
                            // on the activity before showConfirmDialog is called.
                            activity.appointmentToCancel = appointments.get(position);
                            TextHelper.printLine("Cancel Appointment ::::", timeString, System.out);
                            activity.appointmentId = appointmentId;

                            // Drops the first six and last two characters of startDate and parses
                            // the rest as a long; a 21-character string leaves 13 characters, and
                            // anything under nine characters leaves nothing to parse and throws.
                            String subString = timeString.substring(6, timeString.length() - 2);
                            activity.appointmentTime = Long.parseLong(subString);
                            activity.showConfirmDialog(activity, "Are you sure you want to cancel your appointment?");
                    }

                });

                btn_contact.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/LANENAR.ttf"));
                btn_contact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The item's location is what gets stored as the number to call;
                        // AppUtils.findPhoneNumber is applied to it when the tel: URI is built.
                        phoneNumber = appointments.get(position).location;
                        final AppointmentActivity activity = AppointmentAdapter.this.activity;
                        final AppointmentAdapter adapter = AppointmentAdapter.this;
                        // Built message
                        final String message = TextHelper.startBuilder("Call ").append(phoneNumber).append(" Now ?").toString();
                        // Build dialog
                        final Dialog dialog = new Dialog(activity);
                        dialog.setContentView(R.layout.custom_window);
                        dialog.setTitle("Call");
                        dialog.setCanceledOnTouchOutside(false);
                        // set the message text
                        ((TextView) dialog.findViewById(R.id.message1)).setText(message);

                        // positive button.
                        final Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
                        positiveButton.setText("CALL NOW");
                        // The listener gets the adapter so it can read phoneNumber at click time,
                        // and the activity as the Context for the permission check and request.
                        positiveButton.setOnClickListener(new DialPhoneClickListener(adapter, dialog, activity));

                        // negative button.
                        final Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
                        negativeButton.setText("CANCEL");
                        negativeButton.setOnClickListener(new CloseClickListener(adapter, dialog));

                        // display
                        dialog.show();

                    }
                });

            } else {
                // INVISIBLE rather than GONE keeps the buttons' space, so past rows keep the same
                // layout as upcoming ones.
                btnCancelAppointment.setVisibility(View.INVISIBLE);
                btn_contact.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

}
