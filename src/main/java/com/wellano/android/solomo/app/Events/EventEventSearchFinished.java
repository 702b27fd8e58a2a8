/*
 * Pairs a success flag with a JSONArray list that stays null until assigned.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

public class EventEventSearchFinished {
    public boolean mFlagOK;

    public JSONArray mList;
}
