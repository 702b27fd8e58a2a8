/*
 * Holds one contact that merges the phone's address book with the server's record, and compares
 * equal to another only by server contact ID. The JSON constructor reads the server entry and
 * strips diacritics from the name into a normalized copy. When the entry has a joined chat user,
 * it writes that user to the chat user table and keeps only its ID. Parse failures are caught and
 * printed, so fields read before the failure stay set and later ones keep their defaults.
 * setLastName recomputes the normalized name, while setNormalizedName overwrites it on its own.
 */
package com.wellano.android.solomo.app.Models;

import android.content.Context;

import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;

import java.text.Normalizer;

import org.json.JSONObject;

public class ModelAddressBookContactIntegrated {
	
	private static final String TAG = "IntegratedContact"; 
	
	//Keep track of local and sqlite db ID 
	private long mSqlLiteId;
	private int mAndroidSourceFlag;
	private String mLocalContactId;
	private String mLocalProfileURI;
	
	
	//Server generated unique ID
	private String mServerContactId;
	
	//store the temporary chatuser object
	private ModelChatUser mTempMiUser;
	
	//Keep track if the user is joined
	private String mTargetMiUserId;

	
	//Local information
	private String mLastName;
	/**
	 * Copy of mLastName with combining diacritical marks removed, e.g. "José" becomes "Jose"; the
	 * no-argument constructor leaves it null until setLastName is called.
	 */
	private String mNormalizedName;
	
	/**
	 * Phone and email are single strings copied as-is from the JSON, even though their accessors
	 * are named getPhoneList and getEmailList.
	 */
	private String mPhone;
	private String mEmail;
	
	//Social Information
	private String mStatus;
	
	//Keep track of server flag
	private int mUserHiddenFlag;
	
	/**
	 * mServerContactId and mNormalizedName stay null here, while the name starts as an empty
	 * string.
	 */
	public ModelAddressBookContactIntegrated() {
		mLastName = "";
		mTempMiUser = null;
		mUserHiddenFlag = 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean returnValue = false;
		// The exact class is required, so a subclass instance never compares equal; name, phone
		// and local ID play no part in the match.
		if(obj.getClass() == ModelAddressBookContactIntegrated.class) {
			ModelAddressBookContactIntegrated iObj  = (ModelAddressBookContactIntegrated) obj;
			// A contact with no server ID yet, as with the no-argument constructor, only matches another without one.
			returnValue = mServerContactId == null ? iObj.getServerContactId() == null : mServerContactId.equals(iObj.getServerContactId());
		}
		return returnValue;
	}
	
	
	/*
	 * Builds the contact from a server address book entry; a joined user
	 * ("mi_user") is stored in the chat user table and referenced by its ID.
	 */
	public ModelAddressBookContactIntegrated(JSONObject jsonInput, Context context) {

		// The chat user object is not kept here, so getMiUser() returns null after this
		// constructor even when "mi_user" is present.
		mTempMiUser = null;
		mUserHiddenFlag = 0;

		ModelChatUser mcu;
		try {
			// "server_ab_id" is required: getString throws if it is absent, and the catch then
			// skips every field below.
			mServerContactId = jsonInput.getString("server_ab_id");
			
			// "name" wins over "local_ab_name"; with neither key, mLastName and mNormalizedName
			// stay null rather than empty.
			if(jsonInput.has("name")) {
				mLastName = jsonInput.getString("name");
				// NFD splits a letter like "é" into "e" plus a combining accent, which the next
				// regex removes.
				mNormalizedName =  java.text.Normalizer.normalize(mLastName, Normalizer.Form.NFD);
				mNormalizedName = mNormalizedName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			}
			else if(jsonInput.has("local_ab_name")) {
					mLastName = jsonInput.getString("local_ab_name");
					mNormalizedName =  java.text.Normalizer.normalize(mLastName, Normalizer.Form.NFD);
					mNormalizedName = mNormalizedName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			}
			
			if(jsonInput.has("local_android_ab_id")) {
				mLocalContactId = jsonInput.getString("local_android_ab_id");
			}
			
			if(jsonInput.has("mi_user")) {
				JSONObject tempMiUser = jsonInput.getJSONObject("mi_user");
				mcu = new ModelChatUser(tempMiUser);
				SolomoChatUserTableAdapter sSolomoChatUserTableAdapter;
				// Persists the joined user so it can be found later by mTargetMiUserId.
				sSolomoChatUserTableAdapter = new SolomoChatUserTableAdapter(context);
				sSolomoChatUserTableAdapter.insertOrUpdateChatUser(mcu);
				
				mTargetMiUserId = mcu.getChatUserId();
				
			}
			
			if(jsonInput.has("local_ab_email")) 
				mEmail = jsonInput.getString("local_ab_email");
			
			if(jsonInput.has("local_ab_phone"))
				mPhone = jsonInput.getString("local_ab_phone");
			
			//Get the social information
			mStatus = jsonInput.getString("status");
			
			//At this point we process the flag
			if(jsonInput.has("user_hidden_flag"))
				mUserHiddenFlag = jsonInput.getInt("user_hidden_flag");
		} catch(Exception ex) {
			// A missing required "status" key also lands here, after the optional fields above it
			// are read. Because of that order, mUserHiddenFlag keeps its default 0 even when
			// "user_hidden_flag" is present.
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		// mSqlLiteId prints as 0 until setSqlLiteId is called, and a null server ID prints as
		// "null".
		String returnValue = "id:" + String.valueOf(mSqlLiteId) + " serverid:"+ mServerContactId  + " name:" + mLastName ;
		
		// Target ID and email are appended only when non-null and non-empty.
		if(mTargetMiUserId != null && mTargetMiUserId.length() > 0)
			returnValue += " target_id:" + mTargetMiUserId ;
		
		if(mEmail != null && mEmail.length() > 0)
			returnValue += " email:" + mEmail;
		
		return returnValue;
	}
	
	public long getSqlLiteId() {
		return this.mSqlLiteId;
	}

	public void setSqlLiteId(long input) {
		this.mSqlLiteId = input;
	}
	
	/**
	 * Returns only what setMiUser stored.
	 */
	public ModelChatUser getMiUser() {
		return this.mTempMiUser;
	}

	public void setMiUser(ModelChatUser input) {
		this.mTempMiUser = input;
	}
	
	public int getAndroidSourceFlag() {
		return this.mAndroidSourceFlag;
	}

	public void setAndroidSourceFlag(int input) {
		this.mAndroidSourceFlag = input;
	}
	
	public String getServerContactId() {
		return mServerContactId;
	}

	public void setServerContactId(String mServerContactId) {
		this.mServerContactId = mServerContactId;
	}

	public String getMiUserId() {
		return mTargetMiUserId;
	}

	public void setMiUserId(String miId) {
		this.mTargetMiUserId = miId;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * Updating the name here keeps mNormalizedName in step; a later setNormalizedName call changes
	 * it without touching mLastName.
	 */
	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
		
		//Create the normalized name without diacritics
		mNormalizedName =  java.text.Normalizer.normalize(mLastName, Normalizer.Form.NFD);
		mNormalizedName = mNormalizedName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public String getNormalizedName() {
		return mNormalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.mNormalizedName = normalizedName;
	}

	public String getPhoneList() {
		return mPhone;
	}

	public void setPhoneList(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getEmailList() {
		return mEmail;
	}

	public void setEmailList(String mEmail) {
		this.mEmail = mEmail;
	}


	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getLocalContactId() {
		return mLocalContactId;
	}

	public void setLocalContactId(String localContactId) {
		this.mLocalContactId = localContactId;
	}

	public String getLocalProfileURI() {
		return mLocalProfileURI;
	}

	public void setLocalProfileURI(String localProfileURI) {
		this.mLocalProfileURI = localProfileURI;
	}
	
	public int getUserHiddenFlag() {
		return this.mUserHiddenFlag;
	}
	
	public void setUserHiddenFlag(int input) {
		this.mUserHiddenFlag = input;
	}

}
