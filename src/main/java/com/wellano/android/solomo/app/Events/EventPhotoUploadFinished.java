/*
 * Holds an upload's PhotoUploadParameters, JSON payload, local file name, success flag and local
 * message id, plus photo id, upload type, business id, channel id and link strings.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.SolomoApi.PhotoUploadParameters;

import org.json.JSONObject;

public class EventPhotoUploadFinished {

    public PhotoUploadParameters mParameters;

    public JSONObject mJsonPayload;

    public String mLocalFilename;

    public boolean mFlagOK;

    public String mLocalMsgId;

    public String mPhotoId;
    public String mUploadType;
    public String mAssociatedBusinessId;
    public String mChannelId;
    public String mPhotoLink;
}
