package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Deletes one address-book contact by id. It returns null for any transport or parse failure, so
 * callers cannot tell the two kinds of failure apart.
 */
public class SolomoApiContactDeleteRequest extends SolomoApiBaseRequest {

	// User-defined fixed parameters
	private final static String TAG = "contact_delete";
	
	// value fields
	private final static String PARAM_FIELD_CONTACT_ID = "contact_id";	

	public JSONObject execute(String inputUserId, String inputToken, String inputContactId) {
        String result = null;
        String url = getBaseUrl() + "ab_contact_delete";
        url = Uri.parse(url).buildUpon()
        					.build()
        					.toString();
		
		// Place these in an array list for subsequent POST
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		// 0. Add the Mi API key
  		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_API_KEY, SolomoApiConstant.miApiKey));
        
        // 0a. Add the app version
        nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_APP_VERSION, SolomoApiConstant.currentAppVersion));
        
		// 1. Add the return format
		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_FORMAT, SolomoApiConstant.PARAM_VALUE_FORMAT));
		
		// 2. Add the user token
		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_TOKEN, inputToken));
		
		// 3. Add the user's user id
		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_USER_ID, inputUserId));

		// 4. Add the contact id to be removed
		nvp.add(new BasicNameValuePair(PARAM_FIELD_CONTACT_ID, inputContactId));

        try {
            // The POST body carries the credentials and the contact id; the URL carries no
            // parameters.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "IOException of " + ioe);
        }

        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        try {
			// The cast fails for a top-level JSON array or literal, which then yields null.
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}
	}
}
