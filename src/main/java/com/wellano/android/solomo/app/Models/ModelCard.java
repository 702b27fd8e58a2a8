package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored payment card, one item of the payment_sources collection (id, brand, last4 and the
 * optional "default" flag). The brand is the server's code: "VISA", "MC", "AMERICAN_EXPRESS", ...
 */
public class ModelCard implements Parcelable {

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_BRAND = "brand";
    private static final String JSON_KEY_LAST4 = "last4";
    private static final String JSON_KEY_DEFAULT = "default";

    private String mId;
    private String mBrand;
    private String mLast4;
    private boolean mDefault;

    /**
     * id, brand and last4 are required: a missing one throws, so the caller drops the whole reply
     * rather than keep a partial card. "default" is optional (true or "true"), false when absent.
     */
    public ModelCard(JSONObject jsonObject) throws JSONException {
        // org.json's getString turns a number value into its text, so a numeric id or last4 is
        // accepted.
        mId = jsonObject.getString(JSON_KEY_ID);
        mBrand = jsonObject.getString(JSON_KEY_BRAND);
        mLast4 = jsonObject.getString(JSON_KEY_LAST4);
        mDefault = jsonObject.optBoolean(JSON_KEY_DEFAULT, false);
    }

    /**
     * Reads in the order id, brand, last4, default, matching writeToParcel.
     */
    public ModelCard(Parcel in) {
        mId = in.readString();
        mBrand = in.readString();
        mLast4 = in.readString();
        // Any non-zero byte reads as true, and writeToParcel only writes 1 or 0.
        mDefault = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match ModelCard(Parcel) exactly. A field added in only one place shifts
        // every later value.
        parcel.writeString(mId);
        parcel.writeString(mBrand);
        parcel.writeString(mLast4);
        parcel.writeByte((byte) (mDefault ? 1 : 0));
    }

    /**
     * Android finds this through the public static field named CREATOR when rebuilding the card
     * from a parcel or Bundle.
     */
    public static final Creator CREATOR = new Creator() {
        public ModelCard createFromParcel(Parcel in) {
            return new ModelCard(in);
        }

        public ModelCard[] newArray(int size) {
            return new ModelCard[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getLast4() {
        return mLast4;
    }

    public boolean isDefault() {
        return mDefault;
    }
}
