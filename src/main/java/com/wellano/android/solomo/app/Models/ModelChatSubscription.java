/*
 * Holds one user's subscription to one chat channel: who and what channel, whether the user has
 * left, last-viewed markers on both the local and the server clock, and a cached summary of the
 * channel's last message. There is no logic beyond two constructors and plain accessors, so
 * keeping related fields in step is up to callers, for example the local and server viewed times
 * or the viewed message id.
 */
package com.wellano.android.solomo.app.Models;

// stores subscriber info
public class ModelChatSubscription {
    private static final String TAG="ModelChatSubscription";


    private String mMiId;
    private long mId;
    private String mUserId;
    private String mChannelId;
    private int mActiveFlag;
    private String mUserType;
    private int mLeftChannel; // 0 = joined or joining, 1 = abandoned / not joined
    private long mLastViewedLocal; // the local time the user viewed it last
    private long mLastViewedServer; // the server time the user viewed it last
    private long mLastViewedLocalMsgId; // the local message id of the message user viewed it last
    private long mLastUpdatedFromServer; // time I refreshed subscription info.
    private long mLastMsgTime; // time of the message
    private String mLastMsgText; // last message text in the channel
    private String mLastMsgUserProfile; // user profile of the last msg

    /**
     * Used when fields are filled later through setters. The last message text and mi id start as
     * empty text. mId starts at 0, while user, channel, type and last message profile start as
     * null.
     */
    public ModelChatSubscription() {
        mLastMsgText = "";
        mLastMsgTime = 0;
        mMiId = "";
        mLastViewedLocalMsgId = 0;
    }



    /**
     * Package-private, so only code in this package can build a subscription this way. It sets mId
     * to -1 rather than the 0 the no-arg constructor leaves, and it starts the user as joined,
     * with mLeftChannel 0.
     */
    ModelChatSubscription(String inputChannelId, String inputUserId, String inputUserType, int inputActiveFlag, long lastViewed, String inputMiId) {
        mChannelId = inputChannelId;
        mUserId = inputUserId;
        mActiveFlag = inputActiveFlag;
        mUserType = inputUserType;
        mLeftChannel = 0;
        mId = -1;
        mMiId = inputMiId;
        mLastViewedLocalMsgId = 0;
        // The single lastViewed value seeds both the local and the server viewed time, so they
        // start equal; lastViewed 1000 gives both fields 1000 until one setter changes only one of
        // them.
        mLastViewedLocal = lastViewed;
        mLastViewedServer = lastViewed;
        mLastMsgTime = 0;
        mLastMsgText = "";

    }

    @Override
    public String toString() {
        // Leaves out the last-viewed markers, the last message text and the profile, so two
        // subscriptions that print alike can still differ in those fields.
        return "id:" + String.valueOf(mId) +
                "mi_id:" + mMiId +
                " channel_id: " + mChannelId +
                " user_id:" + mUserId +
                " user_type:" + mUserType +
                " active_flag:" + mActiveFlag +
                " left chan:" + mLeftChannel +
                "last msg time " + mLastMsgTime
                ;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String ChannelId) {
        mChannelId = ChannelId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserType() {
        return mUserType;
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public int getActiveFlag() { return mActiveFlag; }

    public void setActiveFlag(int activeFlag) {
        mActiveFlag = activeFlag;
    }

    public int getLeftChannel() {
        return mLeftChannel;
    }

    public void setLeftChannel(int leftChannel) {
        mLeftChannel = leftChannel;
    }

    public long getId() { return mId; }

    public void setId(long id) { mId = id; }

    public long getLastViewedServer() { return mLastViewedServer; }

    public void setLastViewedServer(long lastViewedServer) { mLastViewedServer = lastViewedServer; }

    public long getLastViewedLocal() { return mLastViewedLocal; }

    public void setLastViewedLocal(long lastViewedLocal) { mLastViewedLocal = lastViewedLocal; }

    public long getLastViewedLocalMsgId() { return mLastViewedLocalMsgId; }

    public void setLastViewedLocalMsgId(long localMsgId) { mLastViewedLocalMsgId = localMsgId; }

    public long getLastUpdatedFromServer() { return mLastUpdatedFromServer; }

    public void setLastUpdatedFromServer(long lastUpdatedFromServer) { mLastUpdatedFromServer = lastUpdatedFromServer; }

    public long getLastMsgTime() { return mLastMsgTime; }

    public void setLastMsgTime(long inputTime) { mLastMsgTime = inputTime; }

    public String getLastMsgText() { return mLastMsgText; }

    public void setLastMsgText(String inputText) { mLastMsgText = inputText; }

    public String getMiId() { return mMiId; }

    public void setMiId(String inputText) { mMiId = inputText; }

    /**
     * Reads the last message's user profile, which neither constructor sets, so it returns null
     * until setLastUserProfile is called.
     */
    public String getLastUserProfile() { return mLastMsgUserProfile; }

    public void setLastUserProfile(String inputText) { mLastMsgUserProfile = inputText; }

}
