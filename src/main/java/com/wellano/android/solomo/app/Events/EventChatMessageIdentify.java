/*
 * Wraps one ModelChatMessage in a public field, so a receiver reads the same object reference the
 * sender stored, with no copy made.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatMessage;

//------------------------------------------------------------------------------------------------------------------
// event:   ChatMessageIdentify
//------------------------------------------------------------------------------------------------------------------
public class EventChatMessageIdentify {
    public ModelChatMessage             mChatMessage;
}
