// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served here): an analytics service, so
// with(...) only keeps the kits it is given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric(stand-in)";
    private static Fabric sSingleton;

    private final List<Kit> mKits;

    private Fabric(Kit[] kits) {
        mKits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        sSingleton = new Fabric(kits);
        Log.d(TAG, "initialised with " + sSingleton.mKits.size() + " kit(s)");
        return sSingleton;
    }
}
