/*
 * Carries card holder details (token, last four digits, name, email, phone, zip and a save flag)
 * between Android components as a Parcelable. The full constructor takes a token and last4 as
 * given, while the shorter one sets both to empty strings. There are no setters, so values are
 * fixed at construction. Parcel writes six strings in order and then the flag as one byte.
 */
package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelNewCard implements Parcelable {
	
	private String email;
	private String last4;
	private String name;
	private String phone;
	private String token;
	private boolean willSave;
	private String zip;

	/**
	 * Leaves every string null and willSave false; with no setters, such an instance stays that
	 * way.
	 */
	public ModelNewCard(){}
	
	// Full Constructor
	public ModelNewCard(
			String token,
			String last4,
			String name,
			String email,
			String phone,
			String zip,
			boolean willSave
	) {
		this.token = token;
		this.last4 = last4;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.zip = zip;
		this.willSave = willSave;
	}
	
	/*
	 * Half Constructor
	 * For new card info
	 */
	public ModelNewCard(
			String name,
			String email,
			String phone,
			String zip,
			boolean willSave
	) {
		// Empty strings rather than null, so the getters and the parcel carry "" for these two
		// fields.
		this.token = "";
		this.last4 = "";
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.zip = zip;
		this.willSave = willSave;
	}

	public ModelNewCard(Parcel in) {
		token = in.readString();
		last4 = in.readString();
		name = in.readString();
		email = in.readString();
		phone = in.readString();
		zip = in.readString();
		// Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
		willSave = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The order must match the Parcel constructor field for field.
		parcel.writeString(token);
		parcel.writeString(last4);
		parcel.writeString(name);
		parcel.writeString(email);
		parcel.writeString(phone);
		parcel.writeString(zip);
		parcel.writeByte((byte) (willSave ? 1 : 0));
	}
	
	/**
	 * Android looks up this public static field by the name CREATOR to rebuild instances.
	 */
	public static final Creator CREATOR
			= new Creator() {
		public ModelNewCard createFromParcel(Parcel in) {
			return new ModelNewCard(in);
		}

		public ModelNewCard[] newArray(int size) {
			return new ModelNewCard[size];
		}
	};
	
	/* Getters */
	public String getToken() {
		return token;
	}

	public String getLast4() {
		return last4;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getZip() {
		return zip;
	}

	public boolean isWillSave() {
		return willSave;
	}


}
