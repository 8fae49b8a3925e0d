/*
 * Records the choice not to be prompted again: when an editor was supplied, it writes
 * dontshowagain as true and commits it synchronously, then it dismisses the dialog in every case.
 */
package app.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

public final class DontShowAgainClickListener implements View.OnClickListener {
    public final SharedPreferences.Editor editor;
    public final Dialog dialog;

    public DontShowAgainClickListener(final SharedPreferences.Editor editor, final Dialog dialog) {
        super();
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
