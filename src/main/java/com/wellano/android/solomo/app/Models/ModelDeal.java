/*
 * Holds a deal offered by a business, parsed from a server JSON object. The two constructors fill
 * different fields. One records only the deal's id text and a caller-given business id in public
 * fields. The other parses id, name, short description, start, end, photo and an optional nested
 * business into the private fields read by the getters, so on a deal built the first way those
 * getters return null or 0.
 */
package com.wellano.android.solomo.app.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelDeal {

    private static final String JSON_FIELD_PHOTO = "photo";
    private static final String JSON_FIELD_END = "end";
    private static final String JSON_FIELD_START = "start";
    private static final String JSON_FIELD_SHORT = "short_description";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_BIZ = "business";

    private String mPhoto, mEnd, mStart, mShort, mName;
    private int mId;

    public String mMiId;
    public String mBusinessId;

    /**
     * Throws JSONException to the caller if "id" is missing. The id is stored as text in mMiId,
     * not in mId, so getId returns 0 here.
     */
    public ModelDeal(JSONObject inputObject, String businessId) throws JSONException {
        mMiId = inputObject.getString("id");
        mBusinessId = businessId;
    }

    /**
     * Prints any failure's stack trace and carries on. Fields read before the failing key keep
     * their values and the rest stay null or 0; a missing "start" leaves mStart, mEnd and mPhoto
     * null.
     */
    public ModelDeal(JSONObject jsonObject) {
        try {
            mId = jsonObject.getInt(JSON_FIELD_ID);
            mName = jsonObject.getString(JSON_FIELD_NAME);
            mShort = jsonObject.getString(JSON_FIELD_SHORT);
            mStart = jsonObject.getString(JSON_FIELD_START);
            mEnd = jsonObject.getString(JSON_FIELD_END);
            mPhoto = jsonObject.getString(JSON_FIELD_PHOTO);
            // The business block is optional; when it is absent, bizId stays 0 and bizName stays
            // null.
            if (jsonObject.has(JSON_FIELD_BIZ)) {
                JSONObject bizObject = jsonObject.getJSONObject(JSON_FIELD_BIZ);
                bizId = bizObject.getLong("id");
                bizName = bizObject.getString("name");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getShort() {
        return mShort;
    }

    public void setShort(String mShort) {
        this.mShort = mShort;
    }

    public String getStart() {
        return mStart;
    }

    public void setStart(String mStart) {
        this.mStart = mStart;
    }

    public String getEnd() {
        return mEnd;
    }

    public void setEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String mPhoto) {
        this.mPhoto = mPhoto;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    /**
     * Set only from the nested business object or through the setters.
     */
    private long bizId;
    private String bizName;
}
