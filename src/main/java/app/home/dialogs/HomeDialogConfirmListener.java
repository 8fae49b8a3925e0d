/*
 * Click handler for a home screen dialog's confirm button: it closes the dialog, then has the home
 * activity begin signing in.
 */
package app.home.dialogs;

import android.app.Dialog;
import android.view.View;

import com.application.primp.home.HomeActivity;

public class HomeDialogConfirmListener implements View.OnClickListener {

    public final HomeActivity activity;
    public final Dialog dialog;

    public HomeDialogConfirmListener(HomeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.startSignin();
    };
}
