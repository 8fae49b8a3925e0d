package com.application.primp;

import android.app.Activity;
import android.app.Dialog;

import com.application.primp.home.HomeActivity;
import com.application.primp.menu.MenuActivity;
import com.application.primp.registerprofile.RegisterProfileActivity;
import com.application.primp.signin.SigninActivity;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The README's start: opens the launcher under Robolectric with the stand-in serving the app, and
 * prints what the screen shows. Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * With -Demail=... -Dpassword=... it goes on as a person would: registers that customer through the
 * app, signs out, and signs in again, printing each screen.
 */
public class Start extends StandInCase {

    /** Where the screens are printed; the app's own log lines are dropped. */
    final PrintStream screen = System.out;

    void show(Activity activity) {
        screen.println("== " + activity.getClass().getSimpleName());
        screen.print(visibleTexts(activity.getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            screen.println("== dialog");
            screen.print(visibleTexts(dialog.getWindow().getDecorView()));
        }
    }

    @Test
    public void home() {
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(System.out);
        screen.println("== booking API stand-in at " + server.baseUrl());
        show(start(HomeActivity.class, null));
        String email = System.getProperty("email");
        if (email == null) {
            return;
        }
        press(dialog(), "SIGN IN");
        SigninActivity signin = next(SigninActivity.class);
        click(signin.registerText);
        RegisterProfileActivity register = next(RegisterProfileActivity.class);
        register.firstNameField.setText("Ada");
        register.lastNameField.setText("Lane");
        register.emailField.setText(email);
        register.phoneField.setText("6025550100");
        register.passwordField.setText(System.getProperty("password"));
        register.confirmPasswordField.setText(System.getProperty("password"));
        show(register);
        click(register.saveButton);
        MenuActivity menu = next(MenuActivity.class);
        show(menu);
        click(find(menu.getWindow().getDecorView(), "SIGN OUT"));
        show(next(HomeActivity.class));
        press(dialog(), "SIGN IN");
        show(signIn(email, System.getProperty("password")));
        press(dialog(), "No");
        show(next(MenuActivity.class));
    }
}
