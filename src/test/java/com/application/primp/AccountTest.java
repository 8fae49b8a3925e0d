/*
 * Drives the account screens end to end under Robolectric against a local test server. Each test
 * starts screens, presses buttons or dialog buttons by their text, then checks the next screen,
 * shown alerts, SessionStore values and what the server recorded. The helpers start, dialog,
 * press, click, next, signIn, customer, prefs and alertMessage come from StandInCase, and the
 * server field is reused throughout. The apprater preferences set how the menu's rating prompt
 * behaves, so tests that don't exercise the prompt mark it dontshowagain first.
 */
package com.application.primp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.application.primp.appointment.AppointmentActivity;
import com.application.primp.edityourinfo.EditYourInfoActivity;
import com.application.primp.findprimp.FindPrimpActivity;
import com.application.primp.giftprimp.GiftPrimpActivity;
import com.application.primp.home.HomeActivity;
import com.application.primp.location.LocationActivity;
import com.application.primp.media.MediaActivity;
import com.application.primp.menu.MenuActivity;
import com.application.primp.registerprofile.RegisterProfileActivity;
import com.application.primp.signin.SigninActivity;

import app.helper.SessionStore;

import org.json.JSONObject;
import org.junit.Test;

/** Home, sign in, register, menu, rating prompt, edit your info and media, against the stand-in. */
public class AccountTest extends StandInCase {

    /**
     * The prompt must be showing right after launch and closed after SIGN IN, before the sign-in
     * screen comes next.
     */
    @Test
    public void homeAsksToSignInAndOpensSignIn() {
        start(HomeActivity.class, null);
        Dialog prompt = dialog();
        assertTrue(prompt.isShowing());
        press(prompt, "SIGN IN");
        assertFalse(prompt.isShowing());
        next(SigninActivity.class);
    }

    @Test
    public void signInSavesTheDataAndOpensTheMenu() throws Exception {
        // The id the server assigns is read from "CustomerID" and compared below with the stored
        // customer id as a string.
        int id = server.register(customer("ada@example.com", "secret1")).getInt("CustomerID");
        signIn("ada@example.com", "secret1");
        // This answers the yes/no dialog that follows sign-in with Yes. The register test answers
        // No and also reaches the menu.
        press(dialog(), "Yes");
        next(MenuActivity.class);
        SessionStore session = new SessionStore(context());
        assertEquals(String.valueOf(id), session.getCustomerId());
        assertEquals("Ada Lane", session.getCustomerName());
        // Asserts that the stored access token and session id are equal after sign-in.
        assertEquals(session.getAccessToken(), session.getSessionId());

        // A freshly started sign-in screen must come up with the email and password from this
        // sign-in already in its fields.
        SigninActivity again = start(SigninActivity.class, null);
        assertEquals("ada@example.com", again.emailField.getText().toString());
        assertEquals("secret1", again.passwordField.getText().toString());
    }

    @Test
    public void signInRefusesAWrongPasswordAndEmptyFields() throws Exception {
        server.register(customer("ada@example.com", "secret1"));
        SigninActivity signin = signIn("ada@example.com", "wrong");
        // The server's refusal text is what the alert shows, and no customer id is stored.
        assertEquals("The client is invalid!", alertMessage());
        assertNull(new SessionStore(context()).getCustomerId());

        // After revokeTokens, the final empty-tokens assertion shows that neither empty-field
        // click obtained a new token.
        server.revokeTokens();
        signin.passwordField.setText("");
        click(signin.signInButton);
        assertEquals("You have to fill all fields.", alertMessage());
        // With the password still empty, clearing the email as well must still give the same
        // message.
        signin.emailField.setText("");
        click(signin.signInButton);
        assertEquals("You have to fill all fields.", alertMessage());
        assertTrue(server.clientTokens.isEmpty());
    }

    @Test
    public void signInOffersRetryWhenTheServerIsDown() {
        // With the server stopped, the sign-in request can only time out.
        server.stop();
        SigninActivity signin = signIn("ada@example.com", "secret1");
        Dialog timeout = dialog();
        assertTrue(visibleTexts(timeout.getWindow().getDecorView()).contains("Request timeout"));
        press(timeout, "RETRY");
        // RETRY must lead to a different dialog that is showing, while the sign-in screen stays
        // open.
        assertTrue(dialog() != timeout && dialog().isShowing());
        assertFalse(signin.isFinishing());
    }

    /**
     * Fills every registration field with values that need normalizing: a lowercase, accented
     * first name, a mixed-case email and a formatted phone. Only the two passwords vary.
     */
    RegisterProfileActivity fillRegister(String password, String confirm) {
        RegisterProfileActivity register = start(RegisterProfileActivity.class, null);
        register.firstNameField.setText("b\u00e9a");
        register.lastNameField.setText("stone");
        register.emailField.setText("Bea@Example.com");
        register.phoneField.setText("(602) 555-0101");
        register.passwordField.setText(password);
        register.confirmPasswordField.setText(confirm);
        return register;
    }

    @Test
    public void registerCreatesTheCustomerAndOpensTheMenu() throws Exception {
        RegisterProfileActivity register = fillRegister("pw1", "pw1");
        Spinner locations = register.locationsSpinner;
        // The location spinner must hold three entries once the locations are loaded.
        assertEquals(3, locations.getAdapter().getCount());
        locations.setSelection(2);
        // idle() runs pending main-thread work, so the selection is handled before save is
        // clicked.
        idle();
        click(register.saveButton);
        next(MenuActivity.class);
        JSONObject saved = server.customers.values().iterator().next();
        // Checks the normalized form: "béa" is saved as "Béa", the email in lowercase, and "(602)
        // 555-0101" as the digits "6025550101".
        assertEquals("B\u00e9a", saved.getString("FirstName"));
        assertEquals("bea@example.com", saved.getString("Email"));
        assertEquals("6025550101", saved.getString("HomePhone"));
        // Selecting index 2 must send the LocationID asserted here.
        assertEquals("2586", saved.getString("LocationID"));
        assertEquals("B\u00e9a Stone", new SessionStore(context()).getCustomerName());

        // The new account signs in with the lowercased email and pw1.
        signIn("bea@example.com", "pw1");
        press(dialog(), "No");
        next(MenuActivity.class);
    }

    @Test
    public void registerShowsFieldAndServerErrors() throws Exception {
        RegisterProfileActivity register = fillRegister("pw1", "pw2");
        // Every TOKEN broadcast seen so far must carry an access_token extra.
        for (Intent sent : shadowOf((android.app.Application) context()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.application.blo.network.TOKEN")) {
                assertNotNull(sent.getStringExtra("access_token"));
            }
        }
        // A token reply that lands after the locations doesn't send the unfilled form.
        context().sendBroadcast(new Intent("com.application.blo.network.TOKEN")
                .putExtra("access_token", new SessionStore(context()).getAccessToken()));
        idle();
        click(register.saveButton);
        // pw1 against pw2 fails. So does "pw.", which differs from pw1 only in its last character.
        assertEquals("The password does not match!", alertMessage());
        register.confirmPasswordField.setText("pw.");
        click(register.saveButton);
        assertEquals("The password does not match!", alertMessage());
        register.confirmPasswordField.setText("pw1");
        register.lastNameField.setText("");
        click(register.saveButton);
        // With matching passwords and an empty last name, the generic missing-fields message
        // appears.
        assertEquals("You have to fill all fields.", alertMessage());
        register.lastNameField.setText("stone");
        register.confirmPasswordField.setText("pw2");

        register.firstNameField.setText("");
        click(register.saveButton);
        // Confirm is set back to pw2 here, yet the message is "No name". An empty first name is
        // therefore reported before both the password mismatch and the generic missing-fields
        // check.
        assertEquals("No name", alertMessage());

        server.register(customer("bea@example.com", "x"));
        register.firstNameField.setText("bea");
        register.confirmPasswordField.setText("pw1");
        click(register.saveButton);
        assertEquals("Email is already registered.", alertMessage());
        // The rejected registration must not add a second customer.
        assertEquals(1, server.customers.size());
    }

    @Test
    public void registerRetriesTheLocationsAfterATimeout() throws Exception {
        start(RegisterProfileActivity.class, null).finish();
        // Points the API at a local port where nothing is expected to listen, so loading the
        // locations fails and a RETRY dialog appears.
        prefs("bloPreferences").edit().putString("baseUrl", "http://127.0.0.1:1/v5/").commit();
        RegisterProfileActivity register = start(RegisterProfileActivity.class, null);
        // The real address is restored before RETRY, so the retry succeeds only if it reads
        // baseUrl again.
        prefs("bloPreferences").edit().putString("baseUrl", server.baseUrl()).commit();
        press(dialog(), "RETRY");
        assertEquals(3, register.locationsSpinner.getAdapter().getCount());
        // Loading locations alone must not create a customer.
        assertTrue(server.customers.isEmpty());
    }

    @Test
    public void menuOpensEachSectionAndSignsOut() {
        // screens and buttons are paired by index, so both arrays must keep the same order and
        // length.
        Class<?>[] screens = {LocationActivity.class, AppointmentActivity.class, FindPrimpActivity.class,
                GiftPrimpActivity.class, MediaActivity.class, EditYourInfoActivity.class};
        int[] buttons = {R.id.button_book_menu, R.id.button_info_menu, R.id.button_find, R.id.button_gift,
                R.id.button_media, R.id.button_edit_your_info};
        // Marking the rating prompt dontshowagain keeps it from covering the menu buttons.
        prefs("apprater").edit().putBoolean("dontshowagain", true).commit();
        for (int i = 0; i < buttons.length; i++) {
            MenuActivity menu = start(MenuActivity.class, null);
            click(menu.findViewById(buttons[i]));
            // Each menu button must finish the menu as well as open its screen.
            assertTrue(menu.isFinishing());
            Intent opened = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        MenuActivity menu = start(MenuActivity.class, null);
        click(menu.callUsButton);
        assertEquals("tel:15555550100", shadowOf(menu).getNextStartedActivity().getData().toString());

        SessionStore session = new SessionStore(context());
        // Seeds a signed-in session so the sign-out below has values to clear.
        session.setCustomerId("1001");
        session.setSessionId("token");
        click(find(menu.getWindow().getDecorView(), "SIGN OUT"));
        assertNull(session.getCustomerId());
        assertNull(session.getSessionId());
        next(HomeActivity.class);
    }

    @Test
    public void ratingPromptShowsOnTheSecondLaunchAndRates() {
        start(MenuActivity.class, null);
        // The first menu launch shows no rating prompt, and the second one does.
        assertNull(dialog());
        MenuActivity menu = start(MenuActivity.class, null);
        press(dialog(), "RATE NOW");
        assertEquals("market://details?id=com.application.primp",
                shadowOf(menu).getNextStartedActivity().getData().toString());
        // Rating must also set dontshowagain.
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
    }

    @Test
    public void ratingWithoutAStoreAppStillClosesThePrompt() {
        start(MenuActivity.class, null);
        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // as on a device with no store app.
        shadowOf((android.app.Application) context()).checkActivities(true);
        start(MenuActivity.class, null);
        Dialog prompt = dialog();
        press(prompt, "RATE NOW");
        assertFalse(prompt.isShowing());
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
    }

    @Test
    public void ratingPromptLaterWaitsAndNeverStops() {
        start(MenuActivity.class, null);
        start(MenuActivity.class, null);
        Dialog later = dialog();
        press(later, "REMIND ME LATER");
        // Remind me later resets launch_count to 0.
        assertEquals(0, prefs("apprater").getLong("launch_count", -1));
        start(MenuActivity.class, null);
        start(MenuActivity.class, null);
        // The two launches after the reset show no new prompt, since dialog() is still the old
        // one.
        assertTrue(dialog() == later);
        start(MenuActivity.class, null);
        Dialog never = dialog();
        // The third launch after the reset brings a fresh prompt.
        assertTrue(never != later && never.isShowing());
        press(never, "NO, THANKS");
        start(MenuActivity.class, null);
        start(MenuActivity.class, null);
        start(MenuActivity.class, null);
        // After NO, THANKS, three more launches bring no new prompt.
        assertTrue(dialog() == never);
    }

    /**
     * Registers, signs in answering Yes, and opens the edit screen with that customer's session.
     */
    EditYourInfoActivity signedInEdit() throws Exception {
        server.register(customer("ada@example.com", "secret1"));
        signIn("ada@example.com", "secret1");
        press(dialog(), "Yes");
        next(MenuActivity.class);
        return start(EditYourInfoActivity.class, null);
    }

    @Test
    public void editYourInfoUpdatesProfileAndPassword() throws Exception {
        EditYourInfoActivity edit = signedInEdit();
        edit.firstNameField.setText("ad\u00e9");
        edit.phoneField.setText("602-555-0199");
        edit.oldPasswordField.setText("secret1");
        edit.newPasswordField.setText("secret2");
        click(edit.saveButton);
        next(MenuActivity.class);
        JSONObject saved = server.customers.values().iterator().next();
        // The phone must be saved as digits only and the accented first name capitalized, both on
        // the server and in the session.
        assertEquals("6025550199", saved.getString("HomePhone"));
        assertEquals("Ad\u00e9", saved.getString("FirstName"));
        assertEquals("secret2", saved.getString("Password"));
        assertEquals("6025550199", new SessionStore(context()).getPhone());
        assertEquals("secret2", new SessionStore(context()).getSavedPassword());

        // The changed password must work for the next sign-in.
        signIn("ada@example.com", "secret2");
        next(MenuActivity.class);
    }

    @Test
    public void editYourInfoShowsMissingFieldAndWrongOldPassword() throws Exception {
        EditYourInfoActivity edit = signedInEdit();
        edit.lastNameField.setText("");
        click(edit.saveButton);
        assertEquals("A required field is missing!", alertMessage());

        edit.lastNameField.setText("Lane");
        edit.oldPasswordField.setText("nope");
        edit.newPasswordField.setText("secret2");
        click(edit.saveButton);
        // The old-password check is reached only once every required field is filled again.
        assertEquals("The old password is not correct.", alertMessage());

        // The cancel link goes back to the menu.
        click(edit.cancelLink);
        next(MenuActivity.class);
    }

    @Test
    public void mediaOpensFromTheMenuAndReturns() {
        prefs("apprater").edit().putBoolean("dontshowagain", true).commit();
        MenuActivity menu = start(MenuActivity.class, null);
        // dontshowagain is set above so the media button is reachable.
        click(menu.mediaButton);
        MediaActivity media = next(MediaActivity.class);
        click(media.callUsButton);
        // The call button must dial, not call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(media).getNextStartedActivity().getAction());
        back(media);
        // Backing out of the media screen must lead to the menu.
        next(MenuActivity.class);
    }
}
