package app.suggest;

import android.database.Cursor;

/**
 * Holds the cursor whose rows are offered; a new cursor replaces and closes the old one.
 */
public class BaseCursorAdapter {

    public Cursor cursor;

    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null && old != newCursor) {
            old.close();
        }
    }
}
