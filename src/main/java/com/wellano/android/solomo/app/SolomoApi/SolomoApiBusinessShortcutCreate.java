/*
 * Creates a shortcut by posting the fixed apikey, ver and format pairs followed by the caller's
 * fields to the shortcuts/create endpoint, then parses the reply into a JSON object. The public
 * constants name the body keys business_id, token and sctext. Nothing is added to the URL, so all
 * data rides in the form body. Each caught failure, whether an IOException, a null reply, text
 * that is not JSON or JSON that is not an object, is logged under one tag and yields null.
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

public class SolomoApiBusinessShortcutCreate extends
SolomoApiBaseRequest {
public static final String PARAM_FIELD_BUSINESS_ID = "business_id";
public static final String PARAM_FIELD_TOKEN = "token";
public static final String PARAM_FIELD_SHORTCUT_TEXT = "sctext"; 
private static final String TAG = "BizShortcutCreate";
/**
* create shortcut
* @param inputParameters fields to send with the request
* @return JSONObject
*
* Request type: POST
* 
*/
public JSONObject execute(HashMap<String, String> inputParameters) {

	String apiUrl = getBaseUrl() + "shortcuts/create";
	String resultString = null;
	JSONObject shortcutCreate = null;
	Uri.Builder builder = Uri.parse(apiUrl).buildUpon();

	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
	params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
	params.add(new BasicNameValuePair("format","json"));
	params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

	// A key equal to one already in the list is sent as an extra pair, not as a replacement.
	for (Map.Entry<String,String> paramData : inputParameters.entrySet()) {
		params.add(new BasicNameValuePair(paramData.getKey(), paramData.getValue()));
	}
	apiUrl = builder.build().toString();
	
		try {
			// postUrl is declared to throw IOException and only that is caught, so an unchecked
			// exception from it propagates to the caller.
			resultString = postUrl(apiUrl, params, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
	
		if (resultString == null) {
			Log.i(TAG, "null result from query");
		} else {
			try {
				// Empty or malformed reply text makes nextValue throw, and the catch returns null
				// for it.
				Object json = new JSONTokener(resultString).nextValue();
				shortcutCreate = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				shortcutCreate = null;
			}
		}
		return shortcutCreate;
	}
}
