/*
 * Reports a comment-permission result: chat user id and type, mMiChannelId, the object's id and
 * type, a user-defined channel name and a success flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventCommentPermissionFinished {
    //----------------------------------------------------------------------------------------
    // parameters:
    //----------------------------------------------------------------------------------------
    public String                       mChatUserId,
                                        mChatUserType,
                                        mMiChannelId,
                                        mObjectId,
                                        mObjectType,
                                        mUserDefinedChannelName;
    /**
     * Defaults to false, so an event with an unset flag reads as not OK.
     */
    public boolean                      mFlagOK;
}
