/*
 * Reports a group-creation result: channel name and id, the creating chat user's id and type, and
 * an OK flag, all public with no methods.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateGroupRequestFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                   mChannelName,
                                    mChannelId,
                                    mChatUserId,
                                    mChatUserType;
    public boolean                  mOKFlag;
}
