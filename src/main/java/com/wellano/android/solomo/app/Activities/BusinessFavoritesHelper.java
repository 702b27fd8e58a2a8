/*
 * Loads the favorite lists saved as a JSON string in the default shared preferences and rebuilds
 * them as a JSONArray. Each rebuilt list keeps only its businesses, name and id.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.ExceptionReportingService;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessFavoritesHelper {
	/**
	 * Returns an empty array when nothing is stored under whichOne. If parsing fails partway, the
	 * failure is reported and the lists already rebuilt are still returned.
	 */
	public JSONArray getSaved(Context context, String whichOne) {
		JSONArray arrayOfArrays = new JSONArray();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String stringSavedFavorites = sharedPreferences.getString(whichOne,
				null);
		if (stringSavedFavorites != null) {
			try {
				JSONArray arrayFaveLists = new JSONArray(stringSavedFavorites);
				if (arrayFaveLists.length() > 0) {
					int listCount = arrayFaveLists.length();
					for (int idx = 0; idx < listCount; idx++) {
						JSONObject thisJSONFaveList = arrayFaveLists
								.getJSONObject(idx);
						// getJSONArray, getString and getInt throw when their key is missing,
						// which ends the loop for every list that follows.
						JSONObject thisFaveList = new JSONObject();
						JSONArray thisBizList = new JSONArray();
						JSONArray arrayBusinesses = thisJSONFaveList
								.getJSONArray("businesses");
						int innerlength = arrayBusinesses.length();
						for (int inneridx = 0; inneridx < innerlength; inneridx++) {
							thisBizList.put(arrayBusinesses
									.getJSONObject(inneridx));
						}
						thisFaveList.put("businesses", thisBizList);
						thisFaveList.put("name",
								thisJSONFaveList.getString("name"));
						thisFaveList.put("id", thisJSONFaveList.getInt("id"));
						arrayOfArrays.put(thisFaveList);
					}

				}
			} catch (Exception exc) {
				exc.printStackTrace();
				ExceptionReportingService.startActionReport(context, getClass()
						.toString(), true);
			}
		}
		return arrayOfArrays;
	}
}
