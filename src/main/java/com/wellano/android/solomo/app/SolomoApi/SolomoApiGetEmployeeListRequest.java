/*
 * Fetches the employee list of one business with a GET to business/employee_list. The API key,
 * version, format, user id, token and business id go in the query string, and the reply comes back
 * as a JSON object, or null when the fetch fails or the body is not a JSON object.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiGetEmployeeListRequest extends SolomoApiBaseRequest {
	private static final String TAG = "employeelistreq";
	
	public JSONObject execute(String userId, String token, String businessId) {
		String url = getBaseUrl();
		url += "business/employee_list";
		String result = null;
		
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
		uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
		uriBuilder.appendQueryParameter("format", "json");
		uriBuilder.appendQueryParameter("user_id", userId);
		uriBuilder.appendQueryParameter("token", token);
		// The business id goes under the generic name "id"; e.g. businessId 17 adds id=17 to the
		// query.
		uriBuilder.appendQueryParameter("id",  businessId);
		
		url = uriBuilder.build().toString();
		try {
			// An IOException is only logged; result stays null and the next check returns null.
			result = getUrl(url, false);
		} catch(IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
		if(result == null) {
			Log.i(TAG,"null result from query");
			return null;
		}
		JSONObject object = null;
		// A non-object JSON reply fails the cast and is logged, and null is returned.
		try {
		    JSONTokener tokener = new JSONTokener(result);
		    object = (JSONObject) tokener.nextValue();
		} catch (Exception je) {
		    Log.i(TAG, "exception is " + je.toString());
		}
		return object;
	}
  
}
