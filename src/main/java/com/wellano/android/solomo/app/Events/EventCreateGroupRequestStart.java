/*
 * Holds a group-creation request: the channel name, the creator's chat user id and type, and two
 * arrays of recipient chat user ids and types; nothing here checks that the array lengths match.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateGroupRequestStart {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String[]             mToChatUserIds,
                                mToChatUserTypes;
    public String               mChannelName,
                                mChatUserId,
                                mChatUserType;
}
