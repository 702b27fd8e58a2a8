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
 * Updates one contact's name and, optionally, its email and phone. It returns null on any failure.
 */
public class SolomoApiContactUpdateRequest extends SolomoApiBaseRequest {

	// User-defined fixed parameters
	private final static String TAG = "contact_update";			
	
	// Name is always sent; email and phone are optional
	private final static String PARAM_FIELD_CONTACT_ID = "contact_id";
	private final static String PARAM_FIELD_CONTACT_NAME = "contact_name";
	private final static String PARAM_FIELD_CONTACT_EMAIL = "contact_email";
	private final static String PARAM_FIELD_CONTACT_PHONE = "contact_phone";

	/**
	 * A null email or phone leaves that field out of the request, so it is not sent as empty. The
	 * name is always sent, even when it is null.
	 */
	public JSONObject execute(String inputUserId, String inputToken, String inputContactId, String inputContactName, String inputContactEmail, String inputContactPhone) {
        String result = null;
        String url = getBaseUrl() + "ab_contact_update";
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

		// 4. Add the contact id to be updated
		nvp.add(new BasicNameValuePair(PARAM_FIELD_CONTACT_ID, inputContactId));
		
		// 5. Add the contact name
		nvp.add(new BasicNameValuePair(PARAM_FIELD_CONTACT_NAME, inputContactName));

		// 6. Add the contact email
		if (inputContactEmail != null) {
			// Only sent when given; an empty string still counts as given and is sent.
			nvp.add(new BasicNameValuePair(PARAM_FIELD_CONTACT_EMAIL, inputContactEmail));
		}
		
		// 7. Add the contact phone
		if (inputContactPhone != null) {
			nvp.add(new BasicNameValuePair(PARAM_FIELD_CONTACT_PHONE, inputContactPhone));
		}
        try {
            // The parameters go in the POST body, and the URL stays the bare endpoint.
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "IOException of " + ioe);
        }

        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        try {
			// A response that is not a JSON object is caught and returned as null.
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}

	}
}
