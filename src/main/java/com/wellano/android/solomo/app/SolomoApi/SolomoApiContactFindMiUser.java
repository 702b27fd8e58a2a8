package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Searches for app users by name, email or phone. Everything, including the API key and token, is
 * sent in the GET query string.
 */
public class SolomoApiContactFindMiUser extends SolomoApiBaseRequest {
	
	// User-defined fixed parameters
	private final static String TAG = "FindMiUser";
	
	/**
     * Given a search query (user name, email address, phone number) try to find matches
     * 
     * @param inputUserId
     * @param inputToken
     * @param inputQuery
     * @return
     */
	public JSONObject execute(String inputUserId, String inputToken, String inputQuery) {
        String result = null;
        String url = getBaseUrl() + "ab_contact_search";        
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        // 0. Add the Mi API key
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_API_KEY, SolomoApiConstant.miApiKey);
        
        // 0a. Add the app version
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_APP_VERSION, SolomoApiConstant.currentAppVersion);
        
		// 0b. Add the return format
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_FORMAT, SolomoApiConstant.PARAM_VALUE_FORMAT);
		
		// 1. Add the user token
		uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_TOKEN, inputToken);
		
		// 2. Add the user's own user id
		uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_USER_ID, inputUserId);
		
		// 3. Add the search query
		uriBuilder.appendQueryParameter("query", inputQuery);
				    			      
        url = uriBuilder.build().toString();
	      
        try {
            // A null result from either an exception or an empty response is handled the same way
            // below.
            result = getUrl(url, false);  // this is a HTTP GET, instead of POST
        } catch (IOException ioe) {
        	Log.i(TAG, "exception " + ioe);
        }
        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        try {
			// A result that is not a JSON object is logged and returned as null.
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}
	}
}
