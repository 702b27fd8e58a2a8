/*
 * Reports a new-user result: an OK flag, channel id, chat user id and type, and the raw resultJSON
 * object.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventChatProviderNewUserRequestFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean                  mOKFlag;
    public String                   mChannelId,
                                    mChatUserId,
                                    mChatUserType;
    /**
     * Kept as an unparsed JSONObject, so receivers must pull fields out themselves.
     */
    public JSONObject               resultJSON;
}
