/*
 * Deletes one shortcut with the inherited deleteUrl and returns the server's JSON object reply, or
 * null. The shortcut id is placed in the path. Unlike the POST requests, every field goes into the
 * URL's query string: the fixed apikey, ver and format pairs and each caller entry. Caught
 * failures and replies that are not JSON objects are logged and give null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

	public class SolomoApiBusinessShortcutDestroy extends
			SolomoApiBaseRequest {
		public static final String PARAM_FIELD_BUSINESS_ID = "business_id";
		public static final String PARAM_FIELD_TOKEN = "token";
		public static final String PARAM_FIELD_SHORTCUT_ID = "id"; 
		private static final String TAG = "BizShortcutDestroy";
		/**
		 * destroy shortcut
		 * @param inputShortCutId id of the shortcut to destroy
		 * @param inputParameters fields to send with the request
		 * @return JSONObject
		 *
		 * Request type: DELETE 
		 * 
		 */
		public JSONObject execute(String inputShortCutId,HashMap<String, String> inputParameters) {

			// A null shortcut id becomes the text null in the path, for example
			// shortcut/null/destroy.
			String apiUrl = getBaseUrl() + "shortcut/" + inputShortCutId + "/destroy";
			String resultString = null;
			JSONObject shortcutDestroyed = null;
			Uri.Builder builder = Uri.parse(apiUrl).buildUpon();

			builder.appendQueryParameter("apikey", "YOUR_API_KEY");
			builder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
			builder.appendQueryParameter("format"	, "json");
			builder.appendQueryParameter("apikey", "YOUR_API_KEY");

			// Caller entries are appended as query parameters after the fixed ones; Uri.Builder
			// encodes each key and value, and appending an existing name adds a second copy rather
			// than replacing it.
			for (Map.Entry<String,String> paramData : inputParameters.entrySet()) {
				builder.appendQueryParameter(paramData.getKey(), paramData.getValue());
			}
			
			apiUrl = builder.build().toString();
			
			try {
				// No parameter list is passed, so the query string built above is the only place
				// the fields appear.
				resultString = deleteUrl(apiUrl, null, false);
			} catch (IOException ioe) {
				Log.i(TAG, "exception " + ioe);
			}
		
			if (resultString == null) {
				Log.i(TAG, "null result from query");
			} else {
				try {
					Object json = new JSONTokener(resultString).nextValue();
					shortcutDestroyed = (JSONObject) json;
				} catch (Exception je) {
					Log.i(TAG, "exception is " + je.toString());
					shortcutDestroyed = null;
				}
			}
			return shortcutDestroyed;
		}
	}
