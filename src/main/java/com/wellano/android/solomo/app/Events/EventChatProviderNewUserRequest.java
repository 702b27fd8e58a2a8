/*
 * Holds the inputs for adding a user to a channel and names both sides: the other chat user's id
 * and type and this chat user's id and type, plus channel id, token and user id.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderNewUserRequest {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                       mChannelId,
                                        mOtherChatUserId,
                                        mOtherChatUserType,
                                        mThisChatUserId,
                                        mThisChatUserType,
                                        mToken,
                                        mUserId;
}
