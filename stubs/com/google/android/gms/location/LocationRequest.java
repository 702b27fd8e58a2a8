// Stand-in for com.google.android.gms.location.LocationRequest (Play services location is not
// served here): the app only declares a field of this type.
package com.google.android.gms.location;

public final class LocationRequest {
    private LocationRequest() {
    }
}
