/*
 * Holds a chat-enabled flag, a success flag and a chat channel id; the two booleans are
 * independent values with no link enforced here.
 */
package com.wellano.android.solomo.app.Events;

public class EventBusinessPublicLobbyToggleFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean                  mChatEnabledFlag,
                                    mFlagOK;
    public String                   mChatChannelId;
}
