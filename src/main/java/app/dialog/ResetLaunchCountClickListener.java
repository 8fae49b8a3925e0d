/*
 * Zeroes the stored launch_count long and commits it synchronously when an editor was supplied,
 * then always dismisses the dialog; with a null editor, the count is left as it was.
 */
package app.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

public final class ResetLaunchCountClickListener implements View.OnClickListener {
    public final SharedPreferences.Editor editor;
    public final Dialog dialog;

    public ResetLaunchCountClickListener(final SharedPreferences.Editor editor, final Dialog dialog) {
        super();
        this.editor = editor;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        if (editor != null) {
            editor.putLong("launch_count", 0);
            editor.commit();
        }
        dialog.dismiss();
    }
}
