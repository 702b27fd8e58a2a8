/*
 * Holds a local message id and a file name, both strings.
 */
package com.wellano.android.solomo.app.Events;

public class EventPhotoUploadUpdate {
    public String mLocalMsgId;
    public String mFilename;
}
