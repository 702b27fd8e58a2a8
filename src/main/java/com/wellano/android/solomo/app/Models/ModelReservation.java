package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A booking as the bookings reply gives it ("object" or "object.booking"). Every field is kept as
 * the server's text; the reservation date is the booking_date string.
 */
public class ModelReservation implements Parcelable {

    private String mId;
    private String mUserId;
    private String mCreated;
    private String mReservationDate;
    private String mObjectId;
    private String mObjectType;
    private String mGuests;
    private String mStatus;

    /**
     * Used to fill a booking through the setters. Every field stays null until it is set.
     */
    public ModelReservation() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ModelReservation(Parcel in) {
        mId = in.readString();
        mUserId = in.readString();
        mCreated = in.readString();
        mReservationDate = in.readString();
        mObjectId = in.readString();
        mObjectType = in.readString();
        mGuests = in.readString();
        mStatus = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match ModelReservation(Parcel) field for field. A field added or moved in
        // only one place shifts every later value.
        parcel.writeString(mId);
        parcel.writeString(mUserId);
        parcel.writeString(mCreated);
        parcel.writeString(mReservationDate);
        parcel.writeString(mObjectId);
        parcel.writeString(mObjectType);
        parcel.writeString(mGuests);
        parcel.writeString(mStatus);
    }

    /**
     * Android rebuilds reservations from a parcel or Bundle through this public static field named
     * CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        public ModelReservation createFromParcel(Parcel in) {
            return new ModelReservation(in);
        }

        public ModelReservation[] newArray(int size) {
            return new ModelReservation[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    public String getReservationDate() {
        return mReservationDate;
    }

    public void setReservationDate(String reservationDate) {
        mReservationDate = reservationDate;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public void setObjectType(String objectType) {
        mObjectType = objectType;
    }

    public String getGuests() {
        return mGuests;
    }

    /**
     * The guest count is stored as text, and null or non-numeric values are accepted. Convert it
     * before doing arithmetic.
     */
    public void setGuests(String guests) {
        mGuests = guests;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
