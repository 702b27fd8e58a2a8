/*
 * Fetches category menu suggestions with images by a GET whose apikey, ver, format, token and
 * user_id values are all query parameters, and returns the reply as a JSON object, or null when
 * the request, the parse or the object cast fails.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiCategoriesRequest extends SolomoApiBaseRequest {
	private static final String TAG = "CategoriesRequest";

	public JSONObject execute(String inputUserId, String inputToken) {
		String apiUrl = getBaseUrl() + "categories/menu_suggestions_with_images";
		String resultString = null;
		JSONObject detailsJson = null;

		// Uri.Builder percent-encodes each value, so a token containing characters such as + or &
		// reaches the server intact.
		apiUrl = Uri.parse(apiUrl)
				.buildUpon()
				.appendQueryParameter("apikey", "YOUR_API_KEY")
				.appendQueryParameter("ver", "a.0.9.8.08.20.2016")
				.appendQueryParameter("format","json")
				.appendQueryParameter("token",inputToken)
				.appendQueryParameter("user_id", inputUserId)
				.build()
				.toString();

		try {
			// getUrl declares IOException, the only exception caught here; unchecked ones reach
			// the caller.
			resultString = getUrl(apiUrl, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, ">>>>>!!!!!!null result from query!!!!<<<<");
			detailsJson = null;
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// A top-level array or string in the reply fails this cast and is logged and
				// mapped to null.
				detailsJson = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				detailsJson = null;
			}
		}
		return detailsJson;
	}
}
