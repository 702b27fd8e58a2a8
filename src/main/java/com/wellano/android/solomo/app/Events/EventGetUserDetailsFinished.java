/*
 * Holds a success flag, a user JSONObject, three int totals and two int email settings.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventGetUserDetailsFinished {
    public boolean mFlagOK;
    public JSONObject mJSONUser;
    public int mBusinessesTotal;
    public int mPhotosTotal;
    public int mRatingsTotal;

    public int mLikeEmailSetting;
    public int mCommentEmailSetting;
}
