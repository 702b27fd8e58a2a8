package com.wellano.android.solomo.app.Activities;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of cached city names (the "autocomplete_locations" preference) that the search list shows
 * while the location box has the focus; the list's click handler looks up the city's coordinates.
 */
public class PlacesSuggestionsAdapter extends SuggestionsAdapter {

    /**
     * The places list goes to SuggestionsAdapter as it is; this class adds no behaviour of its
     * own.
     */
    public PlacesSuggestionsAdapter(Context context, ArrayList<String> places) {
        super(context, places);
    }
}
