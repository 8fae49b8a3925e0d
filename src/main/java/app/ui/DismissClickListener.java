/*
 * Click handler that dismisses the dialog given at construction; the activity argument is not
 * stored.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import android.app.Activity;

public class DismissClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissClickListener(Activity activity, Dialog dialog) {
        this.dialog = dialog;

    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
