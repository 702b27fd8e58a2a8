/*
 * Wraps one ModelChatMessage in the public mcmUpdated field, so the receiver gets the same object
 * reference the sender stored.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatMessage;

public class EventChatUploadFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public ModelChatMessage                 mcmUpdated;
}
