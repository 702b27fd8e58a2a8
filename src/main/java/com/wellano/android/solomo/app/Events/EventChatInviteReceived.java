/*
 * Carries three public strings: a chat stream id and the other user's name and profile.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatInviteReceived {
    public String               mChatStreamId,
                                mOtherUserName,
                                mOtherUserProfile;
}
