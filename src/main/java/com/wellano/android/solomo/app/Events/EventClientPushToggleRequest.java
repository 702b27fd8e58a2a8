/*
 * Asks for a push toggle on one channel: mFlagOn gives the wanted state and mChannelId names the
 * channel.
 */
package com.wellano.android.solomo.app.Events;

public class EventClientPushToggleRequest {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean              mFlagOn;
    public String               mChannelId;
}
