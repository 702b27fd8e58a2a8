/*
 * Holds a success flag and three JSONObjects: rating, scoreable and user.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventReviewDetailsRetrieved {
    public boolean mFlagOK;

    public JSONObject mRating;
    public JSONObject mScoreable;
    public JSONObject mUser;
}
