/*
 * Holds a geocoded Address with success, memory and reverse-geocoding flags, a caller string, and
 * reverse latitude and longitude doubles.
 */
package com.wellano.android.solomo.app.Events;

import android.location.Address;

public class EventGeocodingFinished {
    public Address mGeocodedAddress;
    public boolean mFlagOK;
    public String mCaller;
    public boolean mFromMemoryFlag;
    public boolean mIsReverseGeocodingFlag;
    public double mReverseGeoLatitude;
    public double mReverseGeoLongitude;
}
