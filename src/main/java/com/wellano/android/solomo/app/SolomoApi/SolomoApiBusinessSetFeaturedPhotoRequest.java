/*
 * Posts a request that makes one photo a business's cover photo and returns the server's reply as
 * a JSON object, or null. The fixed apikey, ver and format pairs are built first and the caller's
 * map entries follow, all sent as form body fields to a URL without a query string. The public
 * constants give the body key names for the business id, token and photo id. An IOException from
 * postUrl, a null reply, unparseable text and a reply that is not an object are each logged and
 * turned into null.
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

// this is the cover photo
public class SolomoApiBusinessSetFeaturedPhotoRequest extends
		SolomoApiBaseRequest {
	/**
	 * The business is keyed as id here, whereas the shortcut requests use business_id.
	 */
	public static final String PARAM_FIELD_BUSINESS_ID = "id";
	public static final String PARAM_FIELD_TOKEN = "token";
	public static final String PARAM_FIELD_PHOTO_ID = "photo_id";
	private static final String TAG = "BizSetFeaturedPhoto";
	
	/**
	 * Set selected photo as cover photo
	 * @param inputParameters fields to send with the request
	 * @return JSONObject
	 *
	 * Request type: POST
	 * 
	 */
	public JSONObject execute(HashMap<String, String> inputParameters) {
		
		String apiUrl = getBaseUrl() + "business/set_featured_photo";
		String resultString = null;
		JSONObject eventUpdate = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		params.add(new BasicNameValuePair("format","json"));
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		
		// HashMap iteration order decides where each entry lands after the fixed pairs; an empty
		// map sends only those pairs, and a null map throws NullPointerException before any
		// request.
		for (Map.Entry<String,String> paramData : inputParameters.entrySet()) {
			params.add(new BasicNameValuePair(paramData.getKey(), paramData.getValue()));
		}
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
				// A reply that parses to anything other than a JSONObject fails this cast with
				// ClassCastException, which the catch below logs and maps to null.
				eventUpdate = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				eventUpdate = null;
			}
		}
		return eventUpdate;
	}
}
