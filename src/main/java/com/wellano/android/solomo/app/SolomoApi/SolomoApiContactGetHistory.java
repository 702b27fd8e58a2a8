package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the user's contact operation history with a GET. Its parameters, token included, go in
 * the URL.
 */
public class SolomoApiContactGetHistory extends SolomoApiBaseRequest {
	
	// User-defined fixed parameters
	private final static String TAG = "contacthistory";
	
	/**
     * Given the input user id, get the history of their contact operations
     * 
     * @param inputUserId
     * @param inputToken
     * @return
     */
	public JSONObject execute(String inputUserId, String inputToken) {
        String result = null;
        String url = getBaseUrl() + "ab_contact_history";        
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        // 0. Add the Mi API key
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_API_KEY, SolomoApiConstant.miApiKey);
        
        // 0a. Add the app version
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_APP_VERSION, SolomoApiConstant.currentAppVersion); 
        
		// 0b. Add the return format
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_FORMAT, SolomoApiConstant.PARAM_VALUE_FORMAT);
		
		// 1. Add the user id
		uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_USER_ID, inputUserId);

		// 2. Add the input token
		uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_TOKEN, inputToken);
		
		url = uriBuilder.build().toString();
	      
        try {
            // I/O errors are only logged, so the caller sees them as a null return.
            result = getUrl(url, false);  // this is a HTTP GET, instead of POST
        } catch (IOException ioe) {
        	Log.i(TAG, "exception " + ioe);
        }
        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        try {
			// Any parse failure or non-object response becomes null.
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}
	}
}
