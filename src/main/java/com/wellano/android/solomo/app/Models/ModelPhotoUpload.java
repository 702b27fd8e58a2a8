/*
 * Holds the parameters for one photo upload: user id and token, local and compressed file names,
 * coordinates as strings, chat channel and message ids, upload type, business id, UUID and three
 * int flags. Only makeTestModel and toString contain logic; everything else is a plain getter or
 * setter.
 */
package com.wellano.android.solomo.app.Models;

public class ModelPhotoUpload {
	
	private String mUserId;
	private String mToken;
	private String mLocalFilename;
	/**
	 * Coordinates are kept as strings, so no number parsing or range check happens in this class.
	 */
	private String mLatitude;
	private String mLongitude;
	private String mChannelId;
	private String mChatUserType;
	private String mChatUserId;
	private String mLocalMsgId;
	private String mUploadType;
	/**
	 * The only field with an explicit start value; the other strings stay null and the ints stay 0
	 * until set.
	 */
	private long mLocalId = 0;
	private String mCompressedFilename;
	private String mBusinessId;
	private String mUUID;
	private int    mUploadingNow;
	private int mFromLibrary;
	private int mUserSpecifiedRotation;

	/**
	 * Fills every string field with "0", except mUUID, which gets an empty string, and sets
	 * mLocalId to 0 and mUploadingNow to the argument. mFromLibrary and mUserSpecifiedRotation are
	 * not set, so they stay 0.
	 */
	public static ModelPhotoUpload makeTestModel(int uploadingnow){
		ModelPhotoUpload mpu = new ModelPhotoUpload();
		mpu.mUserId = "0";
		mpu.mToken = "0";
		mpu.mLocalFilename = "0";
		mpu.mLatitude = "0";
		mpu.mLongitude = "0";
		mpu.mChannelId = "0";
		mpu.mChatUserType = "0";
		mpu.mChatUserId = "0";
		mpu.mLocalMsgId = "0";
		mpu.mUploadType = "0";
		mpu.mCompressedFilename = "0";
		mpu.mBusinessId="0";
		mpu.mLocalId=0;
		mpu.mUUID="";
        mpu.mUploadingNow = uploadingnow;
        return mpu;
				
	}

    /**
     * Reports only the uploading flag and the local file name, with no separator between them. For
     * example, 1 and "a.jpg" give "modelphotoupload: uploading now:1local filename:a.jpg", and an
     * unset name prints as "null".
     */
    public String toString(){
        return "modelphotoupload: uploading now:" + String.valueOf(mUploadingNow) + "local filename:" + mLocalFilename;
    }

    /* Getters & setters */
	public String getUserId(){
		return mUserId;
	}
	
	public void setUserId(String userId){
		mUserId = userId;
	}
	
	public String getToken(){
		return mToken;
	}
    
    public void setToken(String token){
    	mToken = token;
    }
    
    public String getLocalFilename(){
    	return mLocalFilename;
    }
    
    public void setLocalFilename(String localFilename){
    	mLocalFilename  = localFilename;
    }
    
    public String getLatitude(){
    	return mLatitude;
    }
    
    public void setLatitude(String latitude){
    	mLatitude = latitude;
    }
    
    public String getLongitude(){
    	return mLongitude;
    }
    
    public void setLongitude(String longitude){
    	mLongitude = longitude;
    }
    
	public String getChannelId() {
		return mChannelId;
	}

	public void setChannelId(String channelId) {
		mChannelId = channelId;
	}

	public String getChatUserType() {
		return mChatUserType;
	}

	public void setChatUserType(String chatUserType) {
		mChatUserType = chatUserType;
	}

	public String getChatUserId() {
		return mChatUserId;
	}

	public void setChatUserId(String chatUserId) {
		mChatUserId = chatUserId;
	}

	public String getLocalMsgId() {
		return mLocalMsgId;
	}
	
	public void setLocalMsgId(String localMsgId){
		mLocalMsgId = localMsgId;
	}

	public String getUploadType() {
		return mUploadType;
	}

	public void setUploadType(String uploadType) {
		mUploadType = uploadType;
	}
	
	public long getLocalId(){
		return mLocalId;
	}
	
	public void setLocalId(long localId){
		mLocalId = localId;
	}
    
    public String getCompressedFilename(){
    	return mCompressedFilename;
    }
    
    public void setCompressedFilename(String compressedFilename){
    	mCompressedFilename = compressedFilename;
    }

	public String getBusinessId() {
		return mBusinessId;
	}

	public void setBusinessId(String businessId) {
		mBusinessId = businessId;
	}
	
	public String getUUID(){
		return mUUID;
	}
	
	public void setUUID(String uuid){
		mUUID = uuid;
	}
	
	/**
	 * Plain int flag; the values it takes are set by callers through setUploadingNow or
	 * makeTestModel.
	 */
	public int getUploadingNow(){
		return mUploadingNow;
	}
	
	public void setUploadingNow(int uploadingNow){
		mUploadingNow = uploadingNow;
	}

	public int getFromLibrary(){
		return mFromLibrary;
	}
	public void setFromLibrary(int fromLibrary){
		mFromLibrary = fromLibrary;
	}
	/**
	 * Stays 0 unless a caller sets it, including on objects built by makeTestModel.
	 */
	public int getUserSpecifiedRotation(){
		return mUserSpecifiedRotation;
	}
	public void setUserSpecifiedRotation(int userSpecifiedRotation){
		mUserSpecifiedRotation = userSpecifiedRotation;
	}

}
