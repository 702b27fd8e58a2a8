/*
 * Holds a history JSONObject and a user id as public fields; nothing here parses or checks the
 * JSON.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventChatRoutingServiceToService {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public JSONObject                   mJSONHistory;
    public String                       mUserId;
}
