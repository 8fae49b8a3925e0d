/*
 * Keeps a ListView both in the ViewHelper base and as a typed final field for direct access.
 */
package app.suggest;

import android.widget.ListView;

public class SuggestionListHolder extends ViewHelper {
    public final ListView listView;

    public SuggestionListHolder(ListView listview) {
        super(listview);
        this.listView = listview;
    }
}
