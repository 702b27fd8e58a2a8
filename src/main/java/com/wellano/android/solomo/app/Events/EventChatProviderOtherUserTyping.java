/*
 * Carries a channel id and a display text string; both are public and null by default.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:   OtherUserTyping
//------------------------------------------------------------------------------------------------------------------
public class EventChatProviderOtherUserTyping {
    public String                   mChannelId,
                                    mDisplayText;
}
