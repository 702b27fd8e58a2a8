/*
 * Pairs a success flag with a JSONObject payload that stays null until assigned.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventEventDetailsRetrieved {
    public boolean mFlagOK;

    public JSONObject mPayload;
}
