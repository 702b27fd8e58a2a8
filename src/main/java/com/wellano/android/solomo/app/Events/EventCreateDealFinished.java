/*
 * Holds a business id, the created deal as a JSONObject and a success flag.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventCreateDealFinished {
    public String                       mBusinessId;
    public JSONObject                   mDeal;
    public boolean                      mFlagOK;
}
