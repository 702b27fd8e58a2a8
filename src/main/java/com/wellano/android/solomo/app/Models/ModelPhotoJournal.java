/*
 * Records one photo upload attempt with plain mutable fields: a row id, start and end tick counts,
 * a UUID, a send status, a retry count and an error string. The class holds no logic beyond
 * getters and setters.
 */
package com.wellano.android.solomo.app.Models;

public class ModelPhotoJournal {
    /**
     * Values for mSendStatus; a new instance starts at STARTED_UPLOAD, which is 0.
     */
    public static final int STARTED_UPLOAD = 0;
    public static final int FINISHED_UPLOAD = 1;

    private long mId;
    private long mStartTicks;
    private long mEndTicks;
    private String mUUID;

    private int mSendStatus = STARTED_UPLOAD;
    private int mRetryCount = 0;
    /**
     * Starts as an empty string rather than null, so a caller can concatenate onto it at once.
     */
    private String mCumulativeErrors = "";

    /* Getters & Setters */
    public String getUUID(){
        return mUUID;
    }
    public void setUUID(String inputUUID){
        mUUID = inputUUID;
    }
    public long getStartTicks(){
        return mStartTicks;
    }
    public void setStartTicks(long startTicks){
        mStartTicks = startTicks;
    }
    public long getEndTicks(){
        return mEndTicks;
    }
    public void setEndTicks(long endTicks){
        mEndTicks = endTicks;
    }

    /**
     * The int argument widens to long, so it stores the same value setEndTicks would.
     */
    public void setmEndTicks(int mEndTicks) {
        this.mEndTicks = mEndTicks;
    }

    public long getId() {
        return mId;
    }
    public void setId(long inputId){
        mId = inputId;
    }

    public int getSendStatus(){
        return mSendStatus;
    }
    public void setSendStatus(int sendStatus){
        mSendStatus = sendStatus;
    }

    public int getRetryCount(){
        return mRetryCount;
    }

    public void setRetryCount(int count){
        mRetryCount = count;
    }

    public String getCumulativeErrors(){
        return mCumulativeErrors;
    }

    /**
     * Replaces the whole string; to accumulate, the caller passes the old text joined with the new
     * error.
     */
    public void setCumulativeErrors(String newError){
        mCumulativeErrors = newError;
    }
}
