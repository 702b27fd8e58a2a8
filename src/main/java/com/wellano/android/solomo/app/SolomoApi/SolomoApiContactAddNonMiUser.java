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
 * Adds a contact who is not an app user, from a name, an email and a phone. The result is null on
 * an I/O failure, an empty response, or a body that is not a JSON object.
 */
public class SolomoApiContactAddNonMiUser extends SolomoApiBaseRequest {

	// User-defined fixed parameters
	private final static String TAG = "AddNonMiUser";
	private final static String PARAM_FIELD_NEW_USER_NAME = "new_user_name";
	private final static String PARAM_FIELD_NEW_USER_EMAIL = "new_user_email";
	private final static String PARAM_FIELD_NEW_USER_PHONE = "new_user_phone";
	
	/**
	 * All parameters go in the POST body, so the URI build step adds nothing to the URL.
	 */
	public JSONObject execute(String inputUserId, String inputToken, String inputUserName, String inputUserEmail, String inputUserPhone) {
        String result = null;
        String url = getBaseUrl() + "ab_contact_add";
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
		
		// 3. Add the user's own user id
		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_USER_ID, inputUserId));
		
		// 4. Add the input user's name
		nvp.add(new BasicNameValuePair(PARAM_FIELD_NEW_USER_NAME, inputUserName));
				
		// 5. Add the input user email
		nvp.add(new BasicNameValuePair(PARAM_FIELD_NEW_USER_EMAIL, inputUserEmail));
		
		// 6. Add the input user phone
		nvp.add(new BasicNameValuePair(PARAM_FIELD_NEW_USER_PHONE, inputUserPhone));
        
        try {
            // An IOException is only logged and leaves result null, which the next check turns
            // into a null return.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "IOException of " + ioe);
        }

        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        try {
			// A body that parses as something other than an object makes the cast throw, and that
			// is caught below and returned as null.
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}
	}
}
