/*
 * Pairs a success flag with an ArrayList of JSONObject entries, null until assigned.
 */
package com.wellano.android.solomo.app.Events;

import java.util.ArrayList;

import org.json.JSONObject;

public class EventEventsSearchFinished {
    public boolean mFlagOk;

    public ArrayList<JSONObject> arrayEvents;
}
