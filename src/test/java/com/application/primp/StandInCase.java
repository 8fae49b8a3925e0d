package com.application.primp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.geocode.Geocoder;

import java.util.ArrayList;
import java.util.List;

import com.application.primp.signin.SigninActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BookingStandIn;

/**
 * Runs the app under Robolectric against the stand-in of stubs/, started for each test, with the
 * app's base-URL and geocoder settings pointed at it. Background tasks run at once, so a click
 * and idle() carry a request through to what the screen shows next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {

    protected BookingStandIn server;
    /**
     * Holds every controller start has built, so screens that finish can be driven to destroyed on
     * a later start.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        // The device keeps the studios' time, as the app's date comparisons expect.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Phoenix"));
        server = BookingStandIn.start();
        // AsyncTask work runs on the calling thread, so a request completes within the click or
        // start that fired it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs("bloPreferences").edit().putString("baseUrl", server.baseUrl()).commit();
        Geocoder.geocodeUrl = server.geocodeUrl();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    protected static JSONObject customer(String email, String password) throws Exception {
        return new JSONObject().put("FirstName", "Ada").put("LastName", "Lane").put("Email", email)
                .put("HomePhone", "6025550100").put("Password", password).put("LocationID", "2584");
    }

    protected SigninActivity signIn(String email, String password) {
        SigninActivity signin = start(SigninActivity.class, null);
        signin.emailField.setText(email);
        signin.passwordField.setText(password);
        click(signin.signInButton);
        return signin;
    }

    /** Registers a customer at the stand-in and signs in through the app, up to the menu. */
    protected void signedIn() throws Exception {
        server.register(customer("ada@example.com", "secret1"));
        signIn("ada@example.com", "secret1");
        press(dialog(), "No");
        next(com.application.primp.menu.MenuActivity.class);
    }

    /** An appointment at the Chandler studio held by the stand-in, starting hours from now. */
    protected JSONObject appointment(int id, double hours) throws Exception {
        // The start is the current time cut to a whole minute plus the given hours; for example,
        // 3.5 adds 12,600,000 ms, and negative hours put it in the past. The customer id is read
        // from the app's session, so signedIn must have run first.
        JSONObject appointment = new JSONObject().put("ID", id).put("LocationID", 2584).put("offset", "-07:00")
                .put("CustomerID", Integer.parseInt(new app.helper.SessionStore(context()).getCustomerId()))
                .put("start", System.currentTimeMillis() / 60000 * 60000 + (long) (hours * 3600000)).put("minutes", 45)
                .put("IsCancelled", false).put("AppointmentTreatments",
                        new org.json.JSONArray().put(new JSONObject().put("Treatment", new JSONObject().put("Name", "Blowout"))));
        server.appointments.put(id, appointment);
        return appointment;
    }

    protected static String alertMessage() {
        // Throws if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // Activities that called finish are paused, stopped and destroyed before the new one
        // starts, so their teardown work runs as it would on a device.
        for (ActivityController<?> controller : controllers) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        // Drops destroyed controllers, so the list holds only live screens.
        controllers.removeIf(controller -> controller.get().isDestroyed());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup takes the activity through create, start and resume and makes it visible. idle
        // then runs whatever that posted to the main looper.
        controller.setup();
        idle();
        return controller.get();
    }

    /** Opens the screen the app last started, which must be of the given type. */
    protected <T extends Activity> T next(Class<T> type) {
        // Takes the next intent from the application's started-activity queue, so each started
        // screen is followed once. The call fails if the queue is empty or holds another screen.
        Intent intent = shadowOf((android.app.Application) context()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static Dialog dialog() {
        // The most recent dialog, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view of the dialog showing the given text. */
    protected static void press(Dialog dialog, String text) {
        // Fails with a NullPointerException when no text view in the dialog matches the text
        // exactly.
        click(find(dialog.getWindow().getDecorView(), text));
    }

    /** Clicks the screen's back arrow. */
    protected static void back(Activity activity) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The back arrow is found by its content description, and the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(found.get(0));
    }

    protected static View find(View root, String text) {
        // Depth-first search returning the first view whose whole text equals the given text, or
        // null when none matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees in a view tree, one a line. */
    public static String visibleTexts(View root) {
        StringBuilder texts = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, and empty text views add nothing.
        // For example, a visible row with texts A and B plus a gone child gives A\nB\n.
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
