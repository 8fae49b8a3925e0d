/*
 * Cancel button of the fingerprint dialog: it stops the running authentication through the
 * callback's CancellationSignal, then closes the callback's dialog.
 */
package app.dialog;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {


    public final FingerprintAuthCallback callback;

    public CancelClickListener(final FingerprintAuthCallback callback){
        super();
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.cancellationSignal.cancel();
        callback.dialog.dismiss();
    }
}
