/*
 * Holds one chat invitation: the chat stream, the sender and recipient IDs with their user types,
 * an mMiId value and an inbound flag, all set and read through plain getters and setters.
 */
package com.wellano.android.solomo.app.Models;

public class ModelChatInvite {

	/**
	 * Starts at -1 rather than Java's default 0, until setId stores a real ID.
	 */
	private long mId = -1;
	private String mChatStreamId;
	private String mFromUserId;
	private String mFromUserType;
	private String mToUserId;
	private String mToUserType;
	private String mMiId;
	/**
	 * An int flag read through getInboundFlag; it stays 0 until setInboundFlag is called.
	 */
	private int mInbound;


	public String getChatStreamId() {
		return this.mChatStreamId;
	}
	
	public void setChatStreamId(String input) {
		this.mChatStreamId = input;
	}

	public String getFromUserId() {
		return this.mFromUserId;
	}
	
	public void setFromUserId(String input) {
		this.mFromUserId = input;
	}	

	public String getFromUserType() {
		return this.mFromUserType;
	}
	
	public void setFromUserType(String input) {
		this.mFromUserType = input;
	}	
	
	public String getToUserId() {
		return this.mToUserId;
	}
	
	public void setToUserId(String input) {
		this.mToUserId = input;
	}	
	
	public String getToUserType() {
		return this.mToUserType;
	}
	
	public void setToUserType(String input) {
		this.mToUserType = input;
	}	

	public String getMiId() {
		return this.mMiId;
	}
	
	public void setMiId(String input) {
		this.mMiId = input;
	}	
	
	public int getInboundFlag() {
		return this.mInbound;
	}
	
	public void setInboundFlag(int input) {
		this.mInbound = input;
	}

	public long getId() {
		return this.mId;
	}
	
	public void setId(long input) {
		this.mId = input;
	}

}
