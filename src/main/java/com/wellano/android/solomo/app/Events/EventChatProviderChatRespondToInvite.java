/*
 * Groups six public strings for an invite response: the channel, the chat user id and type, the
 * response text, a session token and a user id.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderChatRespondToInvite {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String               mChannelId,
                                mChatUserId,
                                mChatUserType,
                                mResponse,
                                mSessionToken,
                                mUserId;
}
