/*
 * Screen with a call button, a way back to the menu, and a disabled back key. Tapping the button
 * opens the dialer with a fixed number, and previousPage finishes this screen before starting
 * MenuActivity.
 */
package com.application.primp.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.application.primp.R;
import com.application.primp.menu.MenuActivity;

/**
 * The media page of the menu.
 */
public class MediaActivity extends Activity implements View.OnClickListener {

    public Button callUsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        callUsButton = (Button) findViewById(R.id.button_callus);
        callUsButton.setOnClickListener(this);
        // The font is read from the app's assets, and createFromAsset throws if that file is
        // absent.
        callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
    }

    @Override
    public void onClick(View v) {
        // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
        // needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:15555550100"));
        startActivity(callIntent);
    }

    /**
     * Uses the View-taking signature that a layout onClick attribute calls, and it is the screen's
     * route back to the menu.
     */
    public void previousPage(View view) {
        Intent intent = new Intent(this, MenuActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Not calling super leaves the activity open, so previousPage stays the only way out.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
