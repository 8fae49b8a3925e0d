package app.ui;

import android.app.Dialog;
import android.view.View;

import com.application.primp.registerprofile.RegisterProfileActivity;

public class DismissClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissClickListener(RegisterProfileActivity itemlistActivity, Dialog dialog) {
        this.dialog = dialog;

    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
