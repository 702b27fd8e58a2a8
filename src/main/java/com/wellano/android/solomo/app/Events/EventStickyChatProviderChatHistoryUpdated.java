/*
 * Holds a success flag, a primary chat user id and type, per-key ModelChatSubscription lists, a
 * concierge count, two fields named Deprecated, and a tick timestamp.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelChatSubscription;

import java.util.ArrayList;
import java.util.HashMap;

public class EventStickyChatProviderChatHistoryUpdated {

    public boolean mFlagOK;
    public String mChatUserIdPrimary;
    public String mChatUserTypePrimary;

    /**
     * Two-level map ending in Integer values; get on an absent key returns null, and unboxing that
     * null into an int throws NullPointerException.
     */
    public HashMap<String, HashMap<String,Integer>> mCountsByChannelByUserDeprecated;

    public HashMap<String, ArrayList<ModelChatSubscription>> mChatSubscriptions;
    public int mConciergeCount;

    public int mTotalCountForPrimaryUserDeprecated;

    // time when the event was posted
    public long mUpdatedAtSystemTicks;

}
