/*
 * Reads search suggestions for a search view from the content provider that its SearchableInfo
 * names. querySuggestions builds the provider's query uri and runs it. convertToString turns a
 * chosen row back into search text. Replacing and closing older cursors is inherited from
 * BaseCursorAdapter.
 */
package app.support.ui.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import app.suggest.BaseCursorAdapter;
import app.suggest.SuggestionFilter;

/**
 * Search suggestions for a search view, read from the suggestions provider its searchable names.
 */
public class SuggestionsAdapter extends BaseCursorAdapter implements SuggestionFilter.CursorSource {

    public final Context context;
    public final View searchView;
    public final SearchableInfo searchable;

    public SuggestionsAdapter(Context context, View searchView, SearchableInfo searchable) {
        this.context = context;
        this.searchView = searchView;
        this.searchable = searchable;
    }

    /**
     * Queries the searchable's suggestions provider for at most limit rows matching query.
     */
    public Cursor querySuggestions(SearchableInfo searchable, String query, int limit) {
        // Without a suggest authority there is no provider to ask, so null is returned and no
        // query runs.
        if (searchable == null || searchable.getSuggestAuthority() == null) {
            return null;
        }
        Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(searchable.getSuggestAuthority());
        if (searchable.getSuggestPath() != null) {
            uri.appendEncodedPath(searchable.getSuggestPath());
        }
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        // With a selection, the query goes in as its single argument instead of being appended to
        // the path.
        if (selection != null) {
            selectionArgs = new String[]{query};
        } else {
            uri.appendPath(query);
        }
        uri.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, String.valueOf(limit));
        // The cursor returned is owned by the caller.
        return context.getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    /**
     * The text a chosen suggestion puts in the search box: its query, else its first line.
     */
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // Prefers SUGGEST_COLUMN_QUERY and falls back to SUGGEST_COLUMN_TEXT_1. If the cursor has
        // neither column, the result is null.
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        if (column < 0) {
            column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        }
        return column < 0 ? null : cursor.getString(column);
    }
}
