/*
 * Describes a request to delete a chat user: the channel, the requesting chat user's id and type,
 * the expungee's id and type, a token and a user id.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderDeleteUserRequest {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                       mChannelId,
                                        mChatUserId,
                                        mChatUserType,
                                        mExpungeeChatUserId,
                                        mExpungeeChatUserType,
                                        mToken,
                                        mUserId;
}
