package com.application.primp;

import android.app.Activity;
import android.app.Dialog;

import com.application.primp.home.HomeActivity;

import org.junit.Test;

/**
 * The README's start: opens the launcher under Robolectric with the stand-in serving the app, and
 * prints what the screen shows. Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends StandInCase {

    @Test
    public void home() {
        Activity home = start(HomeActivity.class, null);
        System.out.println("== " + home.getClass().getSimpleName() + " (booking API stand-in at " + server.baseUrl() + ")");
        System.out.print(visibleTexts(home.getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(visibleTexts(dialog.getWindow().getDecorView()));
        }
    }
}
