package com.wellano.android.solomo.app.Models;

import org.json.JSONObject;

public class ModelReview {
    /**
     * Label correspondiente al id del comentario*/
    private static final String JSON_FIELD_ID = "id";
    /**
     * Label correspondiente al comentario*/
    private static final String JSON_FIELD_REVIEW = "review";
    /**
     * Label correspondiente al nombre de usuario para EXPERIENCE*/
    private static final String JSON_FIELD_NAME_EXP = "username";
    /**
     * Label correspondiente al poster del comentario*/
    private static final String JSON_FIELD_POSTER = "poster";
    /**
     * Label correspondiente al nombre del poster del comentario*/
    private static final String JSON_FIELD_NAME = "name";
    /**
     * Label correspondiente a la fecha de creacion del comentario*/
    private static final String JSON_FIELD_CREATED = "created_at";
    /**
     * Label correspondiente a los likes del comentario*/
    private static final String JSON_FIELD_LIKES = "likes_count";
    /**
     * Label correspondiente a los likes del comentario para EXPERIENCE*/
    private static final String JSON_FIELD_LIKES_EXP = "likes";
    /**
     * Label correspondiente al id del usuario para EXPERIENCE*/
    private static final String JSON_FIELD_ID_EXP = "reviewable_user_id";
    /**
     * Label correspondiente al estado del comentario*/
    private static final String JSON_FIELD_STATUS = "status";
    /**
     * Modelo correspondiente al id del comentario*/
    private int mId;
    /**
     * Modelo correspondiente al comentario*/
    private String mReview;
    /**
     * Modelo correspondiente a la fecha de creacion del comentario*/
    private String mCreated;
    /**
     * Modelo correspondiente a los likes del comentario*/
    private int mLikes;
    /**
     * Modelo correspondiente al id del poster*/
    private int userId;
    /**
     * Modelo correspondiente al nombre del usuario*/
    private String userName;
    /**
     * Modelo correspondiente al estado del comentario*/
    private int status;

    /**
     * Parses a review that nests its author under "poster". A missing field is caught and logged,
     * so later fields stay at 0 or null.
     */
    public ModelReview(JSONObject jsonObject) {
        try {
            mId = jsonObject.getInt(JSON_FIELD_ID);
            mReview = jsonObject.getString(JSON_FIELD_REVIEW);
            mCreated = jsonObject.getString(JSON_FIELD_CREATED);
            mLikes = jsonObject.getInt(JSON_FIELD_LIKES);
            JSONObject jsonPoster = jsonObject.getJSONObject(JSON_FIELD_POSTER);
            // The poster id uses the same "id" key as the review id, but it is read from the
            // nested object.
            userId = jsonPoster.getInt(JSON_FIELD_ID);
            userName = jsonPoster.getString(JSON_FIELD_NAME);
            // Status is read last, so if the poster object is missing the status stays 0.
            status = jsonObject.getInt(JSON_FIELD_STATUS);
        }
        catch (Exception e) {
            // Something went wrong while parsing the JSON
            e.printStackTrace();
        }
    }

    /**
     * Parses the experience shape, where the author fields are flat rather than nested; isExp only
     * picks this overload and is never read.
     */
    public ModelReview(JSONObject jsonObject, boolean isExp) {
        try {
            mId = jsonObject.getInt(JSON_FIELD_ID);
            mReview = jsonObject.getString(JSON_FIELD_REVIEW);
            mCreated = jsonObject.getString(JSON_FIELD_CREATED);
            // The likes value can be a non-integer value such as null; anything that is not an
            // Integer counts as 0, and a missing key throws and ends the parse.
            if (jsonObject.get(JSON_FIELD_LIKES_EXP) instanceof Integer) {
                mLikes = jsonObject.getInt(JSON_FIELD_LIKES_EXP);
            } else {
                mLikes = 0;
            }
            userId = jsonObject.getInt(JSON_FIELD_ID_EXP);
            userName = jsonObject.getString(JSON_FIELD_NAME_EXP);
            status = jsonObject.getInt(JSON_FIELD_STATUS);
        }
        catch (Exception e) {
            // Something went wrong while parsing the JSON
            e.printStackTrace();
        }
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public String getmReview() {
        return mReview;
    }

    public void setmReview(String mReview) {
        this.mReview = mReview;
    }

    public String getmCreated() {
        return mCreated;
    }

    public void setmCreated(String mCreated) {
        this.mCreated = mCreated;
    }

    public int getmLikes() {
        return mLikes;
    }

    public void setmLikes(int mLikes) {
        this.mLikes = mLikes;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
