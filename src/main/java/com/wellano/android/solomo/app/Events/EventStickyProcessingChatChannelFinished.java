/*
 * Holds a success flag, a channel id and a list of ModelChatMessage entries.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatMessage;

import java.util.ArrayList;

public class EventStickyProcessingChatChannelFinished {
    public boolean mOKFlag;
    public String mChannelId;
    public ArrayList<ModelChatMessage> mChatMessages;
}
