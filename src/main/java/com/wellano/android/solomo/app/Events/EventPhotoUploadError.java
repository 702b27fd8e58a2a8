/*
 * Holds four strings: local message id, channel id, business id and photo type.
 */
package com.wellano.android.solomo.app.Events;

public class EventPhotoUploadError {
    public String mLocalMsgId;
    public String mChannelId;
    public String mBusinessId;
    public String mPhotoType;
}
