package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject so that it can go into a Bundle; it travels as its JSON text.
 */
public class ModelJSON implements Parcelable {

    private JSONObject mJSON;

    public ModelJSON(JSONObject jsonObject) {
        mJSON = jsonObject;
    }

    /**
     * A null object travels as a null string and comes back null; text that no longer parses also
     * comes back null.
     */
    public ModelJSON(Parcel in) {
        String text = in.readString();
        if (text != null) {
            try {
                mJSON = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This can be null after a trip through a parcel, so callers must check it.
     */
    public JSONObject get() {
        return mJSON;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the JSON text travels. The receiving side gets a new JSONObject parsed from it, not
        // the same instance.
        parcel.writeString(mJSON != null ? mJSON.toString() : null);
    }

    public static final Creator CREATOR = new Creator() {
        public ModelJSON createFromParcel(Parcel in) {
            return new ModelJSON(in);
        }

        public ModelJSON[] newArray(int size) {
            return new ModelJSON[size];
        }
    };
}
