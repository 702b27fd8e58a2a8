/*
 * Sends a POST that updates one event on the server and returns the parsed reply. The event id
 * goes into the URL path and format=json into the query string. The fixed apikey and ver fields,
 * followed by every caller entry, go into the form body handed to the inherited postUrl. An
 * IOException, a null reply, unparseable text or a reply that is not a JSON object is logged and
 * ends in a null return.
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

public class SolomoApiBusinessEventUpdate extends
		SolomoApiBaseRequest {
	public static final String PARAM_FIELD_TOKEN = "token";
	private static final String TAG = "BizEventUpdate";
	
	/**
	 * 	Update a business event
	 * @param eventId id of the event to update
	 * @param inputParameters fields to send with the update
	 * @return JSONObject
	 *
	 * Request type:  POST
	 */
	public JSONObject execute(String eventId, HashMap<String, String> inputParameters) {
		
		// A null eventId is joined in as the text null, giving a path such as
		// event/null/updateandroid rather than an exception.
		String apiUrl = getBaseUrl() + "event/" + eventId + "/updateandroid";
		String resultString = null;
		JSONObject eventUpdate = null;
		Uri.Builder builder = Uri.parse(apiUrl).buildUpon();
		
		builder.appendQueryParameter("format", "json");
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		//we pass in the parameters that are actually getting updated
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
				// nextValue returns whatever top-level value the text holds; a reply such as [1,2]
				// yields a JSONArray, the cast below throws ClassCastException, and the catch
				// turns it into null.
				Object json = new JSONTokener(resultString).nextValue();
				eventUpdate = (JSONObject) json;
			} catch (Exception je) {
				Log.i(TAG, "exception is " + je.toString());
				eventUpdate = null;
			}
		}
		return eventUpdate;
	}
}
