package app.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the app's progress dialogs and OK alerts from the texts set in its fields.
 */
public class AlertHelper {

    public Context context;
    public String title;
    public String message;
    public String progressMessage;

    public AlertHelper(Context context) {
        this.context = context;
    }

    /**
     * A new progress dialog showing progressMessage; the request that gets it shows it.
     */
    public ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(progressMessage);
        dialog.setCancelable(false);
        return dialog;
    }

    public void showAlert(Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }
}
