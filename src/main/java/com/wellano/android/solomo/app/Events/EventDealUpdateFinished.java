/*
 * Reports a deal update: the deal as a JSONObject, the business and deal ids, and a success flag.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventDealUpdateFinished {
    public JSONObject               mDeal;
    public String                   mBusinessId,
                                    mDealId;
    public boolean                  mFlagOK;
}
