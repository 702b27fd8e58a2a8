/*
 * Holds address parts as strings plus latitude and longitude doubles, which read 0.0 until set.
 */
package com.wellano.android.solomo.app.Events;

public class EventStickyNewBusinessAddress {
    public String mCountry;
    public String mCity;
    public String mState;
    public String mDisplayLocation;
    public String mStreetAddress;
    public double mLatitude;
    public double mLongitude;

}
