/*
 * Wraps one view, fixed at construction, in a final field.
 */
package app.suggest;

import android.view.View;

/**
 * Holds a view.
 */
public class ViewHelper {

    public final View view;

    public ViewHelper(View view) {
        this.view = view;
    }
}
