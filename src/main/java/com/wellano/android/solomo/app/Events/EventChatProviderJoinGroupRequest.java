/*
 * Holds the inputs for a group join request: business id, chat user id and type, session token and
 * user id, all as public strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderJoinGroupRequest {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                   mBusinessId,
                                    mChatUserId,
                                    mChatUserType,
                                    mSessionToken,
                                    mUserId;
}
