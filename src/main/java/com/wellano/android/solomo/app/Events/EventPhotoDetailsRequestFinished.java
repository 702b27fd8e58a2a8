/*
 * Holds success and owner flags plus two JSONObjects, mJSONImageable and mJSONPhoto, each null
 * until set.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONObject;

public class EventPhotoDetailsRequestFinished {

    public boolean mFlagOK;
    public boolean mOwnerPhotoFlag;
    public JSONObject mJSONImageable;
    public JSONObject mJSONPhoto;

}
