/*
 * Runs search-suggestion queries for a SuggestionsAdapter through Android's Filter:
 * performFiltering runs on a worker thread and asks for up to 50 rows, and publishResults passes
 * the cursor to the adapter on the UI thread. The source is typed only as the empty CursorSource
 * interface, but every method casts it to SuggestionsAdapter or BaseCursorAdapter, so it has to be
 * an instance of both.
 */
package app.suggest;

import app.support.ui.widget.SuggestionsAdapter;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

public class SuggestionFilter extends Filter {
    public CursorSource source;

    public SuggestionFilter(CursorSource source) {
        this.source = source;
    }

    @Override
    public CharSequence convertResultToString(Object obj) {
        return ((SuggestionsAdapter)this.source).convertToString((Cursor)obj);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        SuggestionsAdapter adapter = (SuggestionsAdapter)this.source;
        // A null constraint is queried as an empty string.
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        // Only query while the search view is actually shown
        if(adapter.searchView.getVisibility() == View.VISIBLE && adapter.searchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = adapter.querySuggestions(adapter.searchable, query, 50);
                if(cursor != null) {
                    // Fill the cursor here, on the filtering thread
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                // A RuntimeException from the query is logged and treated as no results instead of
                // escaping the filter thread.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }
        FilterResults results = new FilterResults();
        // A null cursor, from a hidden search view or a failed query, gives a count of 0 and null
        // values.
        if(cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        CursorSource client = this.source;
        Cursor oldCursor = ((BaseCursorAdapter)client).cursor;
        // Null values keep the current cursor, and the same cursor object is not set again, so the
        // adapter changes only when a different cursor arrives.
        if(results.values != null) {
            Cursor newCursor = (Cursor)results.values;
            if(newCursor != oldCursor) {
                ((SuggestionsAdapter)client).changeCursor(newCursor);
            }
        }

    }

    /**
     * Has no members; it only types the source field, so any object fits here and the casts above
     * decide at run time.
     */
    public interface CursorSource {
    }
}
