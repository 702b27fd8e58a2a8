package com.wellano.android.solomo.app.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelRating {
    /**
     * Id del usuario*/
    private String mUserId;
    /**
     * Biografia del usuario que publico el comentario*/
    private String mUserBio;
    /**
     * URL de foto de perfil del usuario que publico el comentario*/
    private String mUserProfile;
    /**
     * Nombre del usuario que publico el comentario*/
    private String mUserName;
    /**
     * Correo electronico de usuario que publico el comentario*/
    private String mUserEmail;
    /**
     * Comentario que publico el usuario*/
    private String mReviewText;
    /**
     * Numero entero que representa lo que le gusto*/
    private int mRatingValue;

    /**
     * Clave correspondiente a la biografia del usuario*/
    private static final String JSON_FIELD_USER_SUB_BIO = "bio";
    /**
     * Clave correspondiente a la foto de perfil del usuario*/
    private static final String JSON_FIELD_USER_SUB_PROFILE = "photo";
    /**
     * Clave correspondiente al nombre del usuario*/
    private static final String JSON_FIELD_USER_SUB_NAME = "name";
    /**
     * Clave correspondiente al correo electronico del usuario*/
    private static final String JSON_FIELD_USER_SUB_EMAIL = "email";
    /**
     * Clave correspondiente al id del usuario*/
    private static final String JSON_FIELD_USER_SUB_ID = "id";

    /**
     * ID del reviewable*/
    private String mReviewableId;
    /**
     * Tipo de reviewable*/
    private String mReviewableType;
    /**
     * Id de la calificacion*/
    private long mId;

    /**
     * Clave correspondiente al mensaje de la calificacion*/
    public static final String JSON_FIELD_REVIEW_TEXT = "review_text";
    /**
     * Clave correspondiente al valor de la calificacion*/
    public static final String JSON_FIELD_RATING_VALUE = "score";
    /**
     * Clave correspondiente al usuario*/
    private static final String JSON_FIELD_USER_KEY = "user";
    /**
     * Clave correspondiente al id de la calificacion*/
    private static final String JSON_FIELD_ID = "id";

    /**
     * Constante correspondiente al id de la calificacion*/
    private static final String JSON_FIELD_MI_ID = "review_id";
    /**
     * Constante correspondiente a UUID*/
    private static final String JSON_FIELD_UUID = "uuid";
    /**
     * ID de la calificacion*/
    private String mReviewId;
    /**
     * UUID de la calificacion*/
    private String mUUID;

    /**
     * Empty rating for building by hand with the setters; every String is null and the score and
     * ids are 0.
     */
    public ModelRating() {}

    /**
     * Builds a rating from one review object of the server response; the reviewable type and id
     * are not read from the JSON but come from the caller. Every key is read with a strict getter,
     * so a missing field or a wrong type throws JSONException and no object is produced.
     */
    public ModelRating(JSONObject jsonObject, String reviewableType, String reviewableId) throws JSONException {
        mReviewableId = reviewableId;
        mReviewableType = reviewableType;
        mReviewText = jsonObject.getString(JSON_FIELD_REVIEW_TEXT);
        mRatingValue = jsonObject.getInt(JSON_FIELD_RATING_VALUE);
        JSONObject userObject = jsonObject.getJSONObject(JSON_FIELD_USER_KEY);
        // The user id is read as a JSON int and kept as a string, so a non-numeric id throws here
        // even though the field is a String; for example 42 becomes "42".
        mUserId = String.valueOf(userObject.getInt(JSON_FIELD_USER_SUB_ID));
        mUserBio = userObject.getString(JSON_FIELD_USER_SUB_BIO);
        mUserProfile = userObject.getString(JSON_FIELD_USER_SUB_PROFILE);
        mUserName = userObject.getString(JSON_FIELD_USER_SUB_NAME);
        mUserEmail = userObject.getString(JSON_FIELD_USER_SUB_EMAIL);
        // The review id and uuid are read last, so a response that lacks them still fails only
        // after all other fields have been parsed.
        mReviewId = jsonObject.getString(JSON_FIELD_MI_ID);
        mUUID = jsonObject.getString(JSON_FIELD_UUID);
    }

    @Override
    public String toString() {
        // Only the user, text, score and reviewable fields go into this text; the review id, uuid
        // and user profile data are left out.
        return "user_id:" + mUserId + " review_text:" + mReviewText + " review_value " +
                String.valueOf(mRatingValue) + " reviewable_id:" + mReviewableId +
                " review_type:" + mReviewableType;
    }

    /**
     * mId is never set by the JSON constructor, so it stays 0 until setId is called.
     */
    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getReviewableId() {
        return mReviewableId;
    }

    public void setReviewableId(String mReviewableId) {
        this.mReviewableId = mReviewableId;
    }

    public String getReviewableType() {
        return mReviewableType;
    }

    public void setReviewableType(String mReviewableType) {
        this.mReviewableType = mReviewableType;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getUserBio() {
        return mUserBio;
    }

    public void setUserBio(String mUserBio) {
        this.mUserBio = mUserBio;
    }

    public String getUserProfile() {
        return mUserProfile;
    }

    public void setUserProfile(String mUserProfile) {
        this.mUserProfile = mUserProfile;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    public String getReviewText() {
        return mReviewText;
    }

    public void setReviewText(String mReviewText) {
        this.mReviewText = mReviewText;
    }

    public int getRatingValue() {
        return mRatingValue;
    }

    public void setRatingValue(int mRatingValue) {
        this.mRatingValue = mRatingValue;
    }

    /**
     * Review id as the server sent it under "review_id", separate from the numeric mId.
     */
    public String getReviewId() {
        return mReviewId;
    }

    public void setReviewId(String reviewId) {
        this.mReviewId = reviewId;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }
}
