/*
 * Holds upload parameters with int counts of total and written bytes.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.SolomoApi.PhotoUploadParameters;

public class EventPhotoUploadProgress {
    public PhotoUploadParameters mUploadParameters;
    /**
     * A ratio of these ints needs its steps in order: 512 written of 2048 total gives 512 * 100 /
     * 2048 = 25, but 512 / 2048 gives 0 in int math, and a zero total throws ArithmeticException.
     */
    public int mBytesTotal;
    public int mBytesWritten;
}
