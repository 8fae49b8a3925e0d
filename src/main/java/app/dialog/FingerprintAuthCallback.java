/*
 * Shows a borderless "Touch ID to login" dialog and runs a fingerprint authentication whose
 * callbacks report by toast. Build it with a context that is an Activity, since
 * startAuthentication casts it to read the window size, then call startAuthentication. Only
 * onAuthenticationSucceeded closes the dialog and calls listener.onResult(true). Error, failure
 * and help callbacks just toast, leaving the dialog up until its Cancel button cancels the signal
 * and dismisses it.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.primp.R;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {


    public CancellationSignal cancellationSignal;
    public Context context;
    public Dialog dialog;
    public ResultListener listener;

    public void startAuthentication(final FingerprintManager fingerprintManager, final FingerprintManager.CryptoObject cryptoObject, final ResultListener listener){
        // Each call gets its own signal, and the listener is stored even if the permission check
        // below returns early.
        cancellationSignal = new CancellationSignal();
        this.listener = listener;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            // Without USE_FINGERPRINT granted, no dialog is shown and authenticate is not called,
            // so no callback follows from this call.
            return;
        }

        dialog = new Dialog(context, R.style.Dialog_No_Border);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_ratting, null);
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.cadllMain);

        Button button1 = (Button) view.findViewById(R.id.button1);
        TextView text = (TextView)view.findViewById(R.id.txt_dialog_text);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageview);
        text.setText("Touch ID to login");
        imageView.setImageResource(R.drawable.ic_fp_40px);
        button1.setText("Cancel");
        button1.setOnClickListener(new CancelClickListener(this));
        Button button2 = (Button) view.findViewById(R.id.button2);
        // Of the layout's three buttons, only button1, labelled Cancel, stays visible.
        button2.setVisibility(View.GONE);
        Button button3 = (Button) view.findViewById(R.id.button3);
        button3.setVisibility(View.GONE);
        mainLayout.setBackgroundResource(R.drawable.btn_style_border);
        /**
         * 90% width of window
         */
        Rect rectangle = new Rect();
        Window window = ((Activity)context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // Sets the minimum width to 90% of the visible display frame, truncated: a 1080-pixel
        // frame gives 972, and a 1079-pixel frame gives 971.
        mainLayout.setMinimumWidth((int) (rectangle.width() * 0.9f));
        dialog.setContentView(view);
        dialog.show();
        // Authentication starts only after the dialog is shown, with this object receiving the
        // results.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public FingerprintAuthCallback(final Context context){
        super();
        this.context = context;
    }

    public void showMessage(final String text, final Boolean success){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        // Only success closes the dialog and notifies the listener, and only with true; the
        // listener never receives false.
        if(success) {
            dialog.dismiss();

            listener.onResult(true);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        showMessage("Fingerprint Authentication error\n" + errString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        showMessage("Fingerprint Authentication failed.", false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        showMessage("Fingerprint Authentication succeeded.", true);
    }
}
