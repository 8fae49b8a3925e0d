/*
 * Launcher screen. onCreate shows a dialog asking the customer to sign in. Its SIGN IN and CANCEL
 * buttons are handled by HomeDialogConfirmListener and HomeDialogDismissListener, each given this
 * activity and the dialog. startSignin finishes this screen and opens SigninActivity, and it can
 * also be reached straight from the layout.
 */
package com.application.primp.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.home.dialogs.HomeDialogConfirmListener;
import app.home.dialogs.HomeDialogDismissListener;

import com.application.primp.R;
import com.application.primp.signin.SigninActivity;

/**
 * The launcher: asks the customer to sign in.
 */
public class HomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        showSigninDialog();
    }

    public void showSigninDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_window);
        // Touching outside does not close the dialog, so only its buttons lead on.
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialog.findViewById(R.id.message1)).setText("Sign in to book your appointment.");

        Button positive = (Button) dialog.findViewById(R.id.positiveButton);
        positive.setText("SIGN IN");
        // The listener gets this activity, so it can call back into startSignin.
        positive.setOnClickListener(new HomeDialogConfirmListener(this, dialog));

        Button negative = (Button) dialog.findViewById(R.id.negativeButton);
        negative.setText("CANCEL");
        negative.setOnClickListener(new HomeDialogDismissListener(this, dialog));

        dialog.show();
    }

    /**
     * Opens the sign-in screen; also the home screen's own button.
     */
    public void startSignin(View view) {
        // The View argument is unused. It gives the public void name(View) signature that a
        // layout's android:onClick needs.
        startSignin();
    }

    public void startSignin() {
        Intent intent = new Intent(this, SigninActivity.class);
        // finish() only marks the screen to close, so the start below still runs. Home then stays
        // off the back stack.
        finish();
        startActivity(intent);
    }
}
