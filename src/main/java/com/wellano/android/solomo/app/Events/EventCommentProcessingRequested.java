/*
 * Carries a comment-processing request: two JSONObjects for the chat stream and the chat
 * subscription, plus the chat user's id and type and the target object's id and type.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
// event: CommentProcessingRequested
//--------------------------------------------------------------------------------------------------
public class EventCommentProcessingRequested {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public JSONObject                   mChatStream,
                                        mChatSubscription;
    /**
     * The object id and type travel as plain strings, so the receiver must interpret mObjectType
     * itself; nothing here restricts its values.
     */
    public String                       mChatUserId,
                                        mChatUserType,
                                        mObjectId,
                                        mObjectType;
}
