/*
 * Pairs a success flag with a JSONArray of search results.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

public class EventGoogleSearchFinished {
    public boolean mFlagOK;
    public JSONArray mSearchResults;
}
