/*
 * Computes the straight-line distance from the stored current location to a given coordinate and
 * formats it as kilometres with at most two decimals. Both overloads do the same work; passing an
 * Activity selects the first.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DistanceHelper {
    /**
     * The current position comes from default preferences, with fixed coordinate strings used when
     * a key is absent. Location.distanceBetween puts metres into resultsArray[0]; dividing by 1000
     * gives kilometres, and "#.##" with HALF_UP keeps at most two decimals and drops trailing
     * zeros. So 1234.5 m gives "1.23" and 1500 m gives "1.5". A null or non-numeric input latitude
     * or longitude makes Double.valueOf throw.
     */
    public String getDistance(Activity inputActivity, String inputLatitude, String inputLongitude) {

        String myLatitude = PreferenceManager.getDefaultSharedPreferences(inputActivity)
                .getString("solomo.app.current_latitude", "19.3200988");
        String myLongitude = PreferenceManager.getDefaultSharedPreferences(inputActivity)
                .getString("solomo.app.current_longitude", "-99.1521845");

        double myDoubleLatitude = Double.valueOf(myLatitude);
        double myDoubleLongitude = Double.valueOf(myLongitude);

        double businessLatitude = Double.valueOf(inputLatitude);
        double businessLongitude = Double.valueOf(inputLongitude);

        float[] resultsArray = new float[3];

        Location.distanceBetween(myDoubleLatitude, myDoubleLongitude, businessLatitude, businessLongitude, resultsArray);


        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(resultsArray[0]/1000.0);
    }

    /**
     * Same computation for any Context, such as an application context.
     */
    public String getDistance(Context inputActivity, String inputLatitude, String inputLongitude) {

        String myLatitude = PreferenceManager.getDefaultSharedPreferences(inputActivity)
                .getString("solomo.app.current_latitude", "19.3200988");
        String myLongitude = PreferenceManager.getDefaultSharedPreferences(inputActivity)
                .getString("solomo.app.current_longitude", "-99.1521845");

        double myDoubleLatitude = Double.valueOf(myLatitude);
        double myDoubleLongitude = Double.valueOf(myLongitude);

        double businessLatitude = Double.valueOf(inputLatitude);
        double businessLongitude = Double.valueOf(inputLongitude);

        float[] resultsArray = new float[3];

        Location.distanceBetween(myDoubleLatitude, myDoubleLongitude, businessLatitude, businessLongitude, resultsArray);


        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(resultsArray[0]/1000.0);
    }
}
