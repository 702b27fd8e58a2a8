/*
 * Public-field holder carrying a chat message object, its UUID, local id, a new state and two
 * flags.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatMessage;

public class EventUpdateOutgoingMessage {
    public ModelChatMessage mChatMessage;
    public String mUUID;
    public int mNewState;
    public boolean mSetStateFlag;
    public boolean mSetWholeMessageFlag;
    public long mLocalId;
}
