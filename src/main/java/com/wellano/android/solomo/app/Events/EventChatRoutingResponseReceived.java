/*
 * Carries three public strings for a routing response: the routing request id, the chat user id
 * and the chat stream id.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatRoutingResponseReceived {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String               mChatRoutingRequestId,
                                mChatUserId,
                                mChatStreamId;
}
