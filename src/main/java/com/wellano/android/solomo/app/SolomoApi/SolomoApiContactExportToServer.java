package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelAddressBookContactLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Uploads the address book in one POST, using indexed form fields so the server can group each
 * contact's values.
 */
public class SolomoApiContactExportToServer extends SolomoApiBaseRequest {
	
	// User-defined fixed parameters
	private final static String TAG = "ContactsServerImport";
	
	/**
     * Upload the given address book contacts to the server
     * 
     * @param inputUserId
     * @param inputToken
     * @param inputContactArrayList
     * @return
     */
	public JSONObject execute(String inputUserId, String inputToken, List<ModelAddressBookContactLocal> inputContactArrayList) {
		// Each %d is replaced with the contact's position in the list. For example, contact 2
		// produces "friends[2][emails][]".
		String PARAM_FIELD_FRIEND_EMAIL = "friends[%d][emails][]";
		String PARAM_FIELD_FRIEND_NAME = "friends[%d][first_name]";
		String PARAM_FIELD_FRIEND_PHONE = "friends[%d][phones][]";
		String PARAM_FIELD_FRIEND_LOCAL_ID = "friends[%d][local_id]";
		
		// Put together the parameter list. Loop through inputContactArrayList and add each of the contacts individually
        String result = null;
        // The format is sent both as a query parameter and in the body.
        String url = getBaseUrl() + "ab_contact_import";        
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        
        // 0. Add the return format
        uriBuilder.appendQueryParameter(SolomoApiConstant.PARAM_FIELD_FORMAT, SolomoApiConstant.PARAM_VALUE_FORMAT);
        
        // Place these in an array list for subsequent POST
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		// 0. Add the Mi API key
        nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_API_KEY, SolomoApiConstant.miApiKey));
        
        // 0a. Add the app version
        nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_APP_VERSION, SolomoApiConstant.currentAppVersion));
                
		// 0b. Add the return format
        nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_FORMAT, SolomoApiConstant.PARAM_VALUE_FORMAT));
		
		// 1. Add the user token
        nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_TOKEN, inputToken));
		
		// 2. Add the user's own user id
  		nvp.add(new BasicNameValuePair(SolomoApiConstant.PARAM_FIELD_USER_ID, inputUserId));
  		
  		// A null list throws here because nothing checks for it; an empty list still posts the
  		// header fields.
  		int contactArrayListCount = inputContactArrayList.size();
  		
  		for (int i = 0; i < contactArrayListCount; i++) {
  			ModelAddressBookContactLocal mabc = inputContactArrayList.get(i);
  			
  			// 3. Add these pairs: first_name, emails[], phones[], local_id
  			String dynamicFirstNameField = String.format(PARAM_FIELD_FRIEND_NAME, i);
  			// A failure while reading the first name is only printed and the contact is still sent
  			// without it, so the server receives a local_id with no name.
  			try {
  				nvp.add(new BasicNameValuePair(dynamicFirstNameField, mabc.getFirstName()));  // first name is a must have
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  			  			
  			// Unique contact index from the native contact platform
  			String dynamicLocalIdField = String.format(PARAM_FIELD_FRIEND_LOCAL_ID, i);
  			nvp.add(new BasicNameValuePair(dynamicLocalIdField, mabc.getLocalContactId()));
  			
  			ArrayList<String> emailList = mabc.getEmailList();
  			if (emailList != null && emailList.size() > 0) {
  				// All email addresses of a contact share the same parameter name
  				String dynamicEmailField = String.format(PARAM_FIELD_FRIEND_EMAIL, i);
  				// Repeating the same "[]" key sends one array entry per address; empty or null
  				// lists add no key at all.
  				for (int j = 0; j < emailList.size(); j++) {
  					nvp.add(new BasicNameValuePair(dynamicEmailField, emailList.get(j)));
  				}
  			}
  			
  			ArrayList<String> phoneList = mabc.getPhoneList();
  			if (phoneList != null && phoneList.size() > 0) {
  				// All phone numbers of a contact share the same parameter name
  				String dynamicNumberField = String.format(PARAM_FIELD_FRIEND_PHONE, i);
  				for (int j = 0; j < phoneList.size(); j++) {
  				  	nvp.add(new BasicNameValuePair(dynamicNumberField, phoneList.get(j)));
  				}
  			}
  		}
		    	
		url = uriBuilder.build().toString();
	      
        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
        	Log.i(TAG, "exception " + ioe);
        }

        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        try {
			return (JSONObject) new JSONTokener(result).nextValue();
		} catch (Exception je) {			
			Log.i(TAG, "exception is " + je.toString());
			return null;
		}
	}
}
