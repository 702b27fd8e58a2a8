/*
 * Pairs a success flag with a JSONObject payload, null until set.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventProductDetailsRetrieved {
    public boolean mFlagOK;

    public JSONObject mPayload;
}
