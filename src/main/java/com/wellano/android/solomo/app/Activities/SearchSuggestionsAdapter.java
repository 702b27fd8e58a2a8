package com.wellano.android.solomo.app.Activities;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of search terms (the last search first, then the categories) that the search list shows
 * while the query box has the focus.
 */
public class SearchSuggestionsAdapter extends SuggestionsAdapter {

    /**
     * This adds nothing to SuggestionsAdapter. The caller puts the last search first in the list.
     */
    public SearchSuggestionsAdapter(Context context, ArrayList<String> suggestions) {
        super(context, suggestions);
    }
}
