/*
 * Reports a group join result: a success flag plus the channel id and name, all public and unset
 * until assigned.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderJoinGroupDidFinish {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean                      mFlagOK;
    public String                       mChannelId,
                                        mChannelName;
}
