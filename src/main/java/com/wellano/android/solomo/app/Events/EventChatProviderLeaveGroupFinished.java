/*
 * Reports a leave-group result: an OK flag, the channel id, and a chat user's id and type, each a
 * public field.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderLeaveGroupFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean                          mOKFlag;
    public String                           mChannelId;
    public String                           mChatUserId,
                                            mChatUserType;
}
