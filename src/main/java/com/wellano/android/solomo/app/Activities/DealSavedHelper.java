package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.ExceptionReportingService;

import org.json.JSONArray;

/**
 * Helper to load data from shared preferences and return as json
 */
public class DealSavedHelper {

    /**
     * Get the saved or the redeemed deal list
     * @param con context used to reach the shared preferences
     * @param key preference key of the list
     * @return the stored list, or an empty array when none is stored
     */
    public JSONArray getSaved(Context con, String key) {
        // The result is empty both when nothing is stored and when the stored text is not a JSON
        // array. A parse failure is also reported.
        JSONArray jsonArray = new JSONArray();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        String dealJSON = prefs.getString(key, null);
        if (dealJSON != null) {
            try {
                jsonArray = new JSONArray(dealJSON);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionReportingService.startActionReport(con, this.getClass().toString(), true);
            }
        }

        return jsonArray;
    }
}
