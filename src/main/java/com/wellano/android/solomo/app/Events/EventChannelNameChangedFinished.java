/*
 * Pairs a channel id with a new name string; both are public, default to null and get no
 * validation here.
 */
package com.wellano.android.solomo.app.Events;

public class EventChannelNameChangedFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                               mChannelId,
                                                mNewName;
}
