/*
 * Posts a request that removes a photo from a business and returns the server's JSON object reply,
 * or null on failure. Every field, including format, travels in the form body; the URL built from
 * the base URL carries no query string. The public constants name the body keys id, token and
 * photo_id that the caller's map can carry, and its entries are appended after the fixed apikey,
 * ver and format pairs. Transport errors, a null reply and non-object replies are logged and
 * collapse to null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessRemovePhotoRequest extends
		SolomoApiBaseRequest {
	public static final String PARAM_FIELD_BUSINESS_ID = "id";
	public static final String PARAM_FIELD_TOKEN = "token";
	public static final String PARAM_FIELD_PHOTO_ID = "photo_id";
	private static final String TAG = "BizRemoveFeaturedPhoto";
	
	/**
	 * Remove a photo from a business
	 * @param inputParameters fields to send with the request
	 * @return JSONObject
	 *
	 * Request type: POST
	 * 
	 */
	public JSONObject execute(HashMap<String, String> inputParameters) {
		
		String apiUrl = getBaseUrl() + "business/remove_photo";
		String resultString = null;
		JSONObject eventUpdate = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		params.add(new BasicNameValuePair("format","json"));
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		
		// Map entries are appended unchanged, so a key equal to a fixed one, such as apikey,
		// yields another pair with that name rather than replacing the first.
		for (Map.Entry<String,String> paramData : inputParameters.entrySet()) {
			params.add(new BasicNameValuePair(paramData.getKey(), paramData.getValue()));
		}
		// The base URL is only round-tripped through Uri.Builder; nothing was appended to the
		// builder, so the body list is the only place the fields go.
		apiUrl = builder.build().toString();
		
		
		try {
			resultString = postUrl(apiUrl, params, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
		
		if (resultString == null) {
			Log.i(TAG, "null result from query");
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// A reply that parses to an array, string or number fails this cast, and the catch
				// below logs it and leaves the result null.
				eventUpdate = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				eventUpdate = null;
			}
		}
		return eventUpdate;
	}
}
