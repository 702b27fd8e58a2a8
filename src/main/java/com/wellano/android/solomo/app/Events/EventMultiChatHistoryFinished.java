/*
 * Pairs a success flag with a HashMap from string keys to JSONArray values.
 */
package com.wellano.android.solomo.app.Events;

import java.util.HashMap;

import org.json.JSONArray;

public class EventMultiChatHistoryFinished {

    public boolean mFlagOK;

    public HashMap<String, JSONArray> mHashRequests;

}
