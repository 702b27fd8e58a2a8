/*
 * Holds success and interrogate flags, plus business id, channel id, channel name and message
 * strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatInitiateFinished {

    public boolean mFlagOK;

    public boolean mFlagInterrogate;

    public String mBusinessId;

    public String mChannelId;

    public String mChannelName;

    public String mMessage;

}
