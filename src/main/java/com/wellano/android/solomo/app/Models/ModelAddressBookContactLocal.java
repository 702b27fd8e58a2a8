/*
 * Holds one contact read from the device address book: its local ID, profile URI, first and last
 * names, and lists of phone numbers and emails, all kept in plain fields behind getters and
 * setters.
 */
package com.wellano.android.solomo.app.Models;

import java.util.ArrayList;

public class ModelAddressBookContactLocal {
	private static final String TAG = "ModelAddressBookContact"; 

	
	private String mLocalContactId;
	private String mLocalProfileURI;
	private String mLastName;
	/**
	 * The first name starts as an empty string, while the last name, the ID, the URI and both
	 * lists start null.
	 */
	private String mFirstName = "";
	private ArrayList<String> mPhoneList;
	private ArrayList<String> mEmailList;
	
	@Override
	public String toString() {
		// Shows only the local ID and first name, not the last name.
		return "id:" + mLocalContactId + " name: " + mFirstName;
	}
	
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}
	
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller show up in this contact.
	 */
	public ArrayList<String> getPhoneList() {
		return mPhoneList;
	}

	public void setPhoneList(ArrayList<String> mPhoneList) {
		this.mPhoneList = mPhoneList;
	}

	public ArrayList<String> getEmailList() {
		return mEmailList;
	}

	public void setEmailList(ArrayList<String> mEmailList) {
		this.mEmailList = mEmailList;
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


}
