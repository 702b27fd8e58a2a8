/*
 * Posts an update of a business record and returns the server's reply as a JSON object, or null.
 * The fixed ver, format, token, user_id, apikey and id pairs come first in the form body, followed
 * by every entry of the caller's map. The constants give the body key names for fields such as
 * name, address1, latitude, phone1, hours, categories and raw_tags. Errors caught during the
 * request or parsing are logged and yield null.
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

public class SolomoApiBusinessUpdate extends SolomoApiBaseRequest {
	private static final String PARAM_FIELD_USER_ID = "user_id";
	private static final String PARAM_FIELD_TOKEN = "token";
	public static final String PARAM_FIELD_BUSINESS_ID = "id";
	public static final String PARAM_FIELD_NAME = "name";
	public static final String PARAM_FIELD_URL = "url";
	public static final String PARAM_FIELD_DESCRIPTION = "description";
	public static final String PARAM_FIELD_ADDRESS1 = "address1";
	public static final String PARAM_FIELD_CITY = "city";
	public static final String PARAM_FIELD_STATE = "state";
	public static final String PARAM_FIELD_BOROUGH  = "borough";
	/**
	 * Coordinates, like every other field, travel as strings in the map; no number formatting
	 * happens in this class.
	 */
	public static final String PARAM_FIELD_LATITUDE  = "latitude";
	public static final String PARAM_FIELD_LONGITUDE  = "longitude";
	public static final String PARAM_FIELD_PHONE = "phone1";
	private static final String PARAM_FIELD_CATEGORIES = "categories";
	private static final String PARAM_FIELD_TAGS = "raw_tags";
	private static final String PARAM_FIELD_PHOTOS = "photos";
	public static final String PARAM_FIELD_HOURS = "hours";
	private static final String TAG = "SolomoApiBusinessUpdate";

	public JSONObject execute(String inputUserId, String inputToken,
			String inputBusinessId, HashMap<String, String> inputParameters) {
		// format=json is already in this base URL's query; the Uri round trip below keeps it, and
		// format is sent again in the body.
		String apiUrl = getBaseUrl() + "business/update?format=json";
		String resultString = null;
		JSONObject createJson = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("token", inputToken));
		params.add(new BasicNameValuePair("user_id", inputUserId));
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("id", inputBusinessId));
		
		// A map entry whose key is one of the fixed names, for instance id, is sent as another
		// pair alongside the fixed one rather than overriding it.
		for (Map.Entry<String,String> paramData : inputParameters.entrySet()) {
			params.add(new BasicNameValuePair(paramData.getKey(), paramData.getValue()));
		}
		
		apiUrl = builder.build().toString();
		
		
		try {
			// Only IOException is caught here; a null inputParameters has already thrown
			// NullPointerException at the loop above.
			resultString = postUrl(apiUrl, params, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}

		if (resultString == null) {
			Log.i(TAG, "null result from query");
		} else {
			try {
				Object json = new JSONTokener(resultString).nextValue();
				// Text that is not JSON, or JSON whose top level is not an object, lands in the
				// catch below and leaves the result null.
				createJson = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				createJson = null;
			}
		}
		return createJson;
	}
}
