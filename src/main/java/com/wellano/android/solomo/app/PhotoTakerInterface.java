/*
 * Contract for a component that takes a photo and says whether a photo upload is running.
 */
package com.wellano.android.solomo.app;

public interface PhotoTakerInterface {



    void takePhoto();

    boolean isUploadingPhoto();

}
