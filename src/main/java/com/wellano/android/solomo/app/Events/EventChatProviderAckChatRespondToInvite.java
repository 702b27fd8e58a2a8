/*
 * Carries a channel id and a channel name as public strings, with no methods and no checks on
 * either value.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderAckChatRespondToInvite {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String               mChannelId,
                                mChannelName;
}
