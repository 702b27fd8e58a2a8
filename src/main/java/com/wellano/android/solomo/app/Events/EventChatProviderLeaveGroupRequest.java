/*
 * Holds the inputs for leaving a group: channel id, the sending chat user's id and type, a token
 * and a user id, all public strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderLeaveGroupRequest {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String               mChannelId,
                                mFromChatUserId,
                                mFromChatUserType,
                                mToken,
                                mUserId;
}
