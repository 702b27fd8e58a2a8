/*
 * Holds a photo id, a success flag, and title and description strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventPhotoUpdateFinished {
    public String mPhotoId;
    public boolean mFlagOK;
    public String mTitle;
    public String mDescription;

}
