/*
 * Public-field holder for a string-to-string location map, a name, a custom string, a user id and
 * a flag.
 */
package com.wellano.android.solomo.app.Events;

import java.util.HashMap;

public class EventUserLocationRetrieved {
    public HashMap<String, String> mHashLocations;
    public String mLocationName;
    public String mCustom;
    public String mUserId;
    public boolean mFlagOK;
}
