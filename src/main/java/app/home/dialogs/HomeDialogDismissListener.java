/*
 * Click handler whose only effect is closing the dialog it was built with.
 */
package app.home.dialogs;

import android.app.Dialog;
import android.view.View;

import com.application.primp.home.HomeActivity;

public class HomeDialogDismissListener implements View.OnClickListener {

    public final Dialog dialog;

    public HomeDialogDismissListener(HomeActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    };

}
