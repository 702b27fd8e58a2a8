/*
 * Pairs a success flag with a JSONArray of lists, null until set.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

public class EventGetCuratedListsFinished {
    public boolean mFlagOK;

    public JSONArray mLists;
}
