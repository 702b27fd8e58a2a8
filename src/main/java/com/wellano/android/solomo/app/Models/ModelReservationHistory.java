package com.wellano.android.solomo.app.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ModelReservationHistory implements Parcelable {
    /**
     * Id de la reservacion*/
    private int mId;
    /**
     * Id de la experiencia*/
    private int mExperienceId;
    /**
     * Estado de la reservación*/
    private int mStatus;
    /**
     * Nombre de la experiencia*/
    private String mName;
    /**
     * Portada de la experiencia*/
    private String mCover;
    /**
     * Fecha de la reservacion*/
    private String mDate;
    /**
     * Numero de invitados*/
    private int mGuests;
    /**
     * Referencia para obtener información*/
    private String mReference;
    /**
     * Label correspondiente a la referencia*/
    private static final String JSON_KEY_REFERENCE = "reference";
    /**
     * Latitude*/
    private double latitude;

    /**
     * Label correspondiente a latitude*/
    private static final String JSON_KEY_LAT = "trackable_location_lat";
    /**
     * Longitude*/
    private double longitude;
    /**
     * Label correspondiente a longitude*/
    private static final String JSON_KEY_LNG = "trackable_location_lng";
    /**
     * Label correspondiente al id de la reservacion*/
    private static final String JSON_KEY_ID = "id";
    /**
     * Label correspondiente al total de la reservacion*/
    private static final String JSON_KEY_TOTAL = "total";
    /**
     * total de la reservación*/
    private double total;
    /**
     * Label correspondiente al id de la experiencia*/
    private static final String JSON_KEY_ID_EXP = "trackable_id";
    /**
     * Label correspondiente al nombre de la experiencia*/
    private static final String JSON_KEY_NAME_EXP = "trackable_name";
    /**
     * Label correspondiente al cover de la experiencia*/
    private static final String JSON_KEY_COVER_EXP = "trackable_cover";
    /**
     * Label correspondiente al nombre de la experiencia*/
    private static final String JSON_KEY_NAME = "experience_name";
    /**
     * Label correspondiente a la portada de la experiencia*/
    private static final String JSON_KEY_COVER = "experience_cover";
    /**
     * Label correspondiente a la fecha de la reservacion*/
    private static final String JSON_KEY_DATE = "booking_date";
    /**
     * Label correspondiente al numero de invitados*/
    private static final String JSON_KEY_GUESTS = "guests";
    /**
     * Label correspondiente al estado de la reservacion*/
    private static final String JSON_KEY_STATUS = "status";
    /**
     * Label correspondiente al numero de oxxo*/
    private static final String JSON_KEY_OXXO = "oxxo_reference";
    /**
     * Modelo correspondiente a la referencia Oxxo*/
    private String mOxxo;

    /**
     * Parses a plain booking entry from the experience_* keys. Any missing key or type error is
     * caught and only logged, so the fields after the failing one keep their defaults (0 or null)
     * and a partial object is still returned.
     */
    public ModelReservationHistory(JSONObject jsonObject) {
        try {
            mId = jsonObject.getInt(JSON_KEY_ID);
            mName = jsonObject.getString(JSON_KEY_NAME);
            mCover = jsonObject.getString(JSON_KEY_COVER);
            mDate = jsonObject.getString(JSON_KEY_DATE);
            mGuests = jsonObject.getInt(JSON_KEY_GUESTS);
            mStatus = jsonObject.getInt(JSON_KEY_STATUS);
        }
        catch (Exception e) {
            // Something went wrong while parsing the JSON
            e.printStackTrace();
        }
    }

    /**
     * Parses a history entry from the trackable_* keys, including location and total. The status
     * comes from the caller, not the JSON; the isHistory flag is not read.
     */
    public ModelReservationHistory(JSONObject jsonObject, int status, boolean isHistory) {
        try {
            mId = jsonObject.getInt(JSON_KEY_ID);
            mExperienceId = jsonObject.getInt(JSON_KEY_ID_EXP);
            mName = jsonObject.getString(JSON_KEY_NAME_EXP);
            mCover = jsonObject.getString(JSON_KEY_COVER_EXP);
            mDate = jsonObject.getString(JSON_KEY_DATE);
            mReference = jsonObject.getString(JSON_KEY_REFERENCE);
            mGuests = jsonObject.getInt(JSON_KEY_GUESTS);
            latitude = jsonObject.getDouble(JSON_KEY_LAT);
            longitude = jsonObject.getDouble(JSON_KEY_LNG);
            total = jsonObject.getDouble(JSON_KEY_TOTAL);
            // This is set only after every strict read before it has succeeded, so on a parse
            // error the object keeps status 0 instead of the caller's value.
            mStatus = status;
            // The oxxo reference is optional; when it is absent or holds the placeholder "sin
            // referencia", mOxxo stays null, so callers can treat null as having no reference.
            if (jsonObject.has(JSON_KEY_OXXO)) {
                String oxx = jsonObject.getString(JSON_KEY_OXXO);
                if (!oxx.equals("sin referencia")) {
                    mOxxo = oxx;
                }
            }
        } catch (Exception e) {
            // Something went wrong while parsing the JSON
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together.
     * Reference, latitude, longitude, total and oxxo are not parceled, so after a round trip they
     * are null or 0.
     */
    public ModelReservationHistory(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mCover = in.readString();
        mDate = in.readString();
        mGuests = in.readInt();
        mExperienceId = in.readInt();
        mStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order (id, name, cover, date, guests, experience id, status) must match the
        // Parcel constructor.
        parcel.writeInt(mId);
        parcel.writeString(mName);
        parcel.writeString(mCover);
        parcel.writeString(mDate);
        parcel.writeInt(mGuests);
        parcel.writeInt(mExperienceId);
        parcel.writeInt(mStatus);
    }

    /**
     * Creador a partir de un parcel
     * */
    public static final Creator CREATOR = new Creator() {
        public ModelReservationHistory createFromParcel(Parcel in) {
            return new ModelReservationHistory(in);
        }

        public ModelReservationHistory[] newArray(int size) {
            return new ModelReservationHistory[size];
        }
    };

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmCover() {
        return mCover;
    }

    public void setmCover(String mCover) {
        this.mCover = mCover;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public int getmGuests() {
        return mGuests;
    }

    public void setmGuests(int mGuests) {
        this.mGuests = mGuests;
    }

    public String getmReference() {
        return mReference;
    }

    public void setmReference(String mReference) {
        this.mReference = mReference;
    }

    public int getmExperienceId() {
        return mExperienceId;
    }

    public void setmExperienceId(int mExperienceId) {
        this.mExperienceId = mExperienceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getOxxo() {
        return mOxxo;
    }

    public void setOxxo(String mOxxo) {
        this.mOxxo = mOxxo;
    }
}
