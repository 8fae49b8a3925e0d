/*
 * Closes the sign-in dialog, stores the typed password and email through the activity's session
 * store and then opens the menu.
 */
package app.signin.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.signin.SigninActivity;

public class SaveEmailClickListener implements View.OnClickListener {
    public final SigninActivity activity;
    public final Dialog dialog;
    public SaveEmailClickListener(SigninActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
	dialog.dismiss();
	// save the password in preference
	activity.sessionStore.savePassword(
		activity.passwordField.getText().toString());
	// save the email in preference
	activity.sessionStore.editor.putString("email", activity.emailField.getText().toString());
	// Flushes the pending email edit before the menu opens.
	activity.sessionStore.editor.commit();
	activity.openMenu();
    }
}
