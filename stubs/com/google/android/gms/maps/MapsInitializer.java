// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps is not served here): the
// stand-in map needs no set-up, so initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Always reports success here; the real call can return an error code when Google Play
     * services is missing.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
