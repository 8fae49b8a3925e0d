/*
 * Click handler that only closes its dialog; the activity passed to the constructor is not kept.
 */
package app.signin.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.signin.SigninActivity;

public class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public DismissClickListener(SigninActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
