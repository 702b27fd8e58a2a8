/*
 * Reports deal details as a raw JSONObject payload plus a success flag; receivers read the
 * payload's keys themselves.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

//------------------------------------------------------------------------------------------
// event: DealDetailsRetrieved
//------------------------------------------------------------------------------------------
public class EventDealDetailsRetrieved {
    public boolean                  mFlagOK;
    public JSONObject               mPayload;
}
