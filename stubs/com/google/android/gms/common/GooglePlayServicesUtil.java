// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (not served here): the dialog
// that tells the person that Google Play services can't be used.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Null for SUCCESS, as in the real one. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no está disponible (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
