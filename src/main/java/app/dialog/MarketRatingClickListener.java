package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import app.text.TextHelper;

public final class MarketRatingClickListener implements View.OnClickListener {
    public final Context context;
    public final SharedPreferences.Editor editor;
    public final Dialog dialog;

    public MarketRatingClickListener(final Context context,final SharedPreferences.Editor editor, final Dialog dialog) {
        super();
        this.context = context;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TextHelper.startBuilder("market://details?id=").append(context.getPackageName()).toString()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app-store app on this device: the flag is still saved and the dialog closed
        }
        // Uses the same dontshowagain key as DontShowAgainClickListener, so rating and declining
        // both leave the flag set; a null editor skips only the write.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
