/*
 * Holds a success flag, a message and the id of the photo.
 */
package com.wellano.android.solomo.app.Events;

public class EventPhotoDeleteFinished {
    public boolean mFlagOK;
    public String mMessage;
    public String mPhotoId;
}
