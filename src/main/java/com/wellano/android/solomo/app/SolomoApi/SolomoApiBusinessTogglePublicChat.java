/*
 * Posts a request that toggles a business's public lobby and returns the parsed JSON object reply,
 * or null. The body is built only from the three arguments and fixed values, in a set order, with
 * no caller-supplied map. The URL itself has no query string. An IOException, a null reply or a
 * reply that is not a JSON object is logged and ends as null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessTogglePublicChat extends SolomoApiBaseRequest {
	/**
	 * These constants match the body keys written below; the business goes under id, not
	 * business_id.
	 */
	public static final String PARAM_FIELD_USER_ID = "user_id";
	public static final String PARAM_FIELD_TOKEN = "token";
	public static final String PARAM_FIELD_BUSINESS_ID = "id";
	private static final String TAG = "BizTogglePublicChat";

	public JSONObject execute(String inputUserId, String inputToken,
			String inputBusinessId) {
		String apiUrl = getBaseUrl() + "business/toggle_public_lobby";
		String resultString = null;
		JSONObject toggleJson = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("token", inputToken));
		params.add(new BasicNameValuePair("user_id", inputUserId));
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("id", inputBusinessId));
		
		// Nothing was appended to the builder, so this yields the base URL and every field is sent
		// in the body.
		apiUrl = builder.build().toString();
		
		try {
			resultString = postUrl(apiUrl, params, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, "null result from query");
			toggleJson = null;
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// A reply such as true parses to a Boolean, the cast throws ClassCastException,
				// and the catch returns null.
				toggleJson = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				toggleJson = null;
			}
		}
		return toggleJson;
	}
}
