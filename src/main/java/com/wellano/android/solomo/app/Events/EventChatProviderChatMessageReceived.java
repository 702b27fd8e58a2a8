/*
 * Pairs a ModelChatMessage with a separate channel id string; the id is its own field rather than
 * being read from the message object.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatMessage;

public class EventChatProviderChatMessageReceived {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public ModelChatMessage                 mModelChatMessage;
    public String                           mChannelId;
}
