/*
 * Closes the sign-in dialog and runs the activity's sign-in again, so a failed attempt can be
 * retried from the same screen.
 */
package app.signin.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.signin.SigninActivity;

public class SigninRetryClickListener implements View.OnClickListener {
    public final SigninActivity activity;
    public final Dialog dialog;
    public SigninRetryClickListener(SigninActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
	dialog.dismiss();
	activity.signIn();
    }
}
