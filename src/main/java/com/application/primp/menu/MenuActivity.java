/*
 * Shows the app's main menu. Before that, it runs a launch counter kept in the "apprater"
 * preferences, which decides whether to pop up a rating dialog, and then wires each menu tile to a
 * handler. onClick routes taps by view id to methods that each finish this screen before starting
 * the next one, so the menu is not left on the back stack. Sign-out clears the ids held in
 * SessionStore and restarts the app from its launcher entry. The back key is swallowed, so these
 * handlers are the only way out.
 */
package com.application.primp.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.dialog.DontShowAgainClickListener;
import app.dialog.MarketRatingClickListener;
import app.dialog.RatingConfig;
import app.dialog.ResetLaunchCountClickListener;
import app.helper.SessionStore;

import com.application.primp.R;
import com.application.primp.appointment.AppointmentActivity;
import com.application.primp.edityourinfo.EditYourInfoActivity;
import com.application.primp.findprimp.FindPrimpActivity;
import com.application.primp.giftprimp.GiftPrimpActivity;
import com.application.primp.location.LocationActivity;
import com.application.primp.media.MediaActivity;

public class MenuActivity extends Activity implements OnClickListener {
	public Button callUsButton;
	public RelativeLayout bookMenuButton, infoMenuButton, findButton,
			giftButton, mediaButton, editInfoButton;
	/**
	 * Created in onCreate and read by signoutCustomer, which depends on onCreate having run first.
	 */
	public SessionStore sessionManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// ************************************************************************************************
				// Rate app dialog - Start
				// ************************************************************************************************
				SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
				// When this flag is true the whole counting block is skipped, so neither the
				// counter nor the threshold is updated on later launches.
				boolean dontshowagain = prefs.getBoolean("dontshowagain", false);

				if (!dontshowagain) {

					SharedPreferences.Editor editor = prefs.edit();
					// Get launch threshold value
					RatingConfig.LAUNCHES_UNTIL_PROMPT = prefs.getInt(
							"LAUNCHES_UNTIL_PROMPT", 0);
					// A stored value of zero or below, including the default of 0 for an absent
					// key, is replaced by 2. On a fresh install the dialog therefore first appears
					// on the second launch.
					if (RatingConfig.LAUNCHES_UNTIL_PROMPT <= 0) {
						editor.putInt("LAUNCHES_UNTIL_PROMPT", 2);
						RatingConfig.LAUNCHES_UNTIL_PROMPT = 2;
					}

					// Increment launch counter
					long launch_count = prefs.getLong("launch_count", 0) + 1;
					editor.putLong("launch_count", launch_count);

					// Get date of first launch
					Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
					// Zero means the key was never written, so the current time is saved only on
					// the first counted launch and kept after that.
					if (date_firstLaunch == 0) {
						date_firstLaunch = System.currentTimeMillis();
						editor.putLong("date_firstlaunch", date_firstLaunch);
					}

					// Prompt once the app has been launched often enough
					if (launch_count >= RatingConfig.LAUNCHES_UNTIL_PROMPT) {
						editor.putInt("LAUNCHES_UNTIL_PROMPT", 3);

						final Dialog dialog = new Dialog(this,
								R.style.Dialog_No_Border);

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						LayoutInflater inflater = LayoutInflater.from(this);
						View viewDialog = inflater.inflate(
								R.layout.dialog_ratting, null);
						LinearLayout mainLayout = (LinearLayout) viewDialog
								.findViewById(R.id.cadllMain);

						Button b1 = (Button) viewDialog
								.findViewById(R.id.button1);
						// All three button handlers receive this same editor and dialog, so any
						// writes they make go through the editor that is also committed below.
						b1.setOnClickListener(new MarketRatingClickListener(this,
								editor, dialog));

						Button b2 = (Button) viewDialog
								.findViewById(R.id.button2);
						b2.setOnClickListener(new ResetLaunchCountClickListener(
								editor, dialog));

						Button b3 = (Button) viewDialog
								.findViewById(R.id.button3);
						b3.setOnClickListener(new DontShowAgainClickListener(editor,
								dialog));

						mainLayout.setBackgroundResource(R.drawable.btn_style_border);

						Rect displayRectangle = new Rect();
						Window window = getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(
								displayRectangle);
						// The dialog's minimum width is 90% of the visible window frame, for
						// example 972 px on a 1080 px wide frame; the int cast drops any fraction.
						int width = (int) (displayRectangle.width() * 0.9f);

						mainLayout.setMinimumWidth(width);

						dialog.setContentView(viewDialog);
						dialog.show();

					}

					// Runs whether or not the dialog was shown. It saves the new count, the
					// first-launch time and any threshold change before the user taps anything in
					// the dialog.
					editor.commit();
				}

				// ************************************************************************************************
				// Rate app dialog - End
				// ************************************************************************************************

		// Create a new Session manager
		sessionManager = new SessionStore(getApplicationContext());
		
		bookMenuButton = (RelativeLayout) findViewById(R.id.button_book_menu);
		bookMenuButton.setOnClickListener(this);

		infoMenuButton = (RelativeLayout) findViewById(R.id.button_info_menu);
		infoMenuButton.setOnClickListener(this);

		findButton = (RelativeLayout) findViewById(R.id.button_find);
		findButton.setOnClickListener(this);

		giftButton = (RelativeLayout) findViewById(R.id.button_gift);
		giftButton.setOnClickListener(this);

		mediaButton = (RelativeLayout) findViewById(R.id.button_media);
		mediaButton.setOnClickListener(this);

		editInfoButton = (RelativeLayout) findViewById(R.id.button_edit_your_info);
		editInfoButton.setOnClickListener(this);

		callUsButton = (Button) findViewById(R.id.button_callus);
		callUsButton.setOnClickListener(this);
		// The font file must exist in the app's assets, or createFromAsset throws during onCreate.
		callUsButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LANENAR.ttf"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Each navigation method finishes this activity before starting its target, so reaching the
	 * menu again needs a fresh start, which runs the launch counter again.
	 */
	public void appointmentsPage(View view) {
		Intent intent = new Intent(this, AppointmentActivity.class);
		this.finish();
		startActivity(intent);
	}

	public void bookPage(View view) {
		Intent intent = new Intent(this, LocationActivity.class);
		this.finish();
		startActivity(intent);
	}

	public void editUserPage(View view) {
		Intent intent = new Intent(this, EditYourInfoActivity.class);
		this.finish();
		startActivity(intent);
	}

	public void findGift(View view) {
		Intent intent = new Intent(this, GiftPrimpActivity.class);
		this.finish();
		startActivity(intent);
	}

	public void findPrimp(View view) {
		Intent intent = new Intent(this, FindPrimpActivity.class);
		this.finish();
		startActivity(intent);
	}

	/**
	 * Both session ids are set to null before the relaunch, so the restarted flow begins without
	 * them.
	 */
	public void signoutCustomer(View v) {
		// Clear session data
		sessionManager.setCustomerId(null);
		sessionManager.setSessionId(null);

		// Reset view
		this.finish();

		// Relaunch the app from its launcher activity
		PackageManager pm = getBaseContext()
				.getPackageManager();
		Intent i = pm.getLaunchIntentForPackage(getBaseContext()
				.getPackageName());
		// CLEAR_TOP brings an existing instance of the launcher activity in this task to the front
		// and removes the activities above it, instead of stacking a new copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void mediaPage(View view) {
		Intent intent = new Intent(this, MediaActivity.class);
		this.finish();
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onClick(View v) {
		// Matches the ids wired in onCreate. The info tile opens the appointments screen, and an
		// id not listed does nothing.
		switch (v.getId()) {
		case R.id.button_book_menu:
			bookPage(v);
			break;

		case R.id.button_info_menu:
			appointmentsPage(v);
			break;

		case R.id.button_find:
			findPrimp(v);
			break;

		case R.id.button_gift:
			findGift(v);
			break;

		case R.id.button_media:
			mediaPage(v);
			break;

		case R.id.button_edit_your_info:
			editUserPage(v);
			break;

		case R.id.button_callus:
			// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
			// to the user, so no call permission is needed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri
					.parse("tel:15555550100"));
			startActivity(callIntent);
			break;
		}
	}

}
