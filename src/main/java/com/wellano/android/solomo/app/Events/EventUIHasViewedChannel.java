/*
 * Plain holder with no behaviour, made of public fields: six strings plus one long tick count.
 */
package com.wellano.android.solomo.app.Events;

public class EventUIHasViewedChannel {
    public String mChannelId;
    public long mSystemTicks;
    public String mLastMsgUUID;
    public String mChatUserType;
    public String mChatUserId;
    public String mToken;
    public String mUserId;
}
