/*
 * Holds a success flag, a chat stream id and an error message.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatAnswerFinished {

    public boolean mFlagOK;

    public String mChatStreamId;

    public String mErrorMessage;

}
