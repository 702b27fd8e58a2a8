/*
 * Wraps the favorite-list endpoints of the remote business API, with one method per operation,
 * each building its URL from SolomoApiBaseRequest.getBaseUrl() plus an endpoint path. executeGet
 * sends its fields as query parameters through getUrl. The other seven methods send their fields
 * as a list of name/value pairs through postUrl, leaving only format on the URL. Every method then
 * parses the response text as a JSON object and returns it, or returns null when the request
 * throws, the call returns null, or the body is not a JSON object. No instance state is kept
 * between calls.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBizFaveListRequest extends SolomoApiBaseRequest {

	public SolomoApiBizFaveListRequest() {
	}
	
	/**
	 * Puts userToken on the query string as token, next to apikey, ver and format, so all four
	 * fields appear in the request URL.
	 */
	public JSONObject executeGet(String userToken)
	//
	// retrieves the favorite lists for a user
	//
	{
		String apiKey = "YOUR_API_KEY";

		String urlString = 
			SolomoApiBaseRequest.getBaseUrl() 
			+ "business/favorite_list_get";

		// Uri.Builder percent-encodes each appended value, so a token containing & or = cannot
		// split into extra parameters.
		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		uriBuilder.appendQueryParameter("apikey", apiKey);
		uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
		uriBuilder.appendQueryParameter("format", "json");
		uriBuilder.appendQueryParameter("token", userToken);
		urlString = uriBuilder.build().toString();

		// Starts as null so that a thrown IOException falls through to the null check below.
		String inputString = null;
		try {
			inputString = getUrl(urlString, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
        
		// The IOException is only logged, so this check is where both a transport failure and a
		// null return from getUrl end the call with null.
		if (inputString == null) {
			Log.i(TAG, "null result from query");

			return null;
		}

		JSONObject inputJson = null;
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(inputString);
			// nextValue returns whatever top-level value the text begins with. A JSON array body
			// makes this cast throw ClassCastException, and malformed or empty text makes
			// nextValue throw JSONException. The broad catch swallows both and leaves inputJson
			// null.
			inputJson = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }

        // Null here means a reply arrived but did not parse as an object, and callers cannot tell
        // that apart from a failed request.
        return inputJson;
	}

	/**
	 * Sends listName as the name field together with the caller's token, then follows the same
	 * null-or-object return rules as executeGet.
	 */
	public JSONObject executeCreate(String token, String listName)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_create";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		// format=json goes on the URL here and again in the POST body below, so it is sent both
		// ways.
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		// PARAM_FIELD_TOKEN is "token", the same field name that executeGet writes as a literal.
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair("name", listName));
		
        // Only the format query parameter ends up on this URL. apikey, ver, token and name travel
        // in the POST body.
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			// Passes the whole pair list to postUrl, and a thrown IOException leaves result null
			// for the check below.
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			// The same parse as executeGet: an array or unparsable body is logged and produces a
			// null return.
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}
	
	/**
	 * Follows the executeCreate flow, except that the body carries list_id instead of name. The
	 * literal "list_id" matches the value of PARAM_FIELD_LIST_ID.
	 */
	public JSONObject executeDelete(String token, String listId)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_delete";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair("list_id", listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}
	
	/**
	 * Sends the new name and the list id together. The ArrayList keeps insertion order, so the
	 * body lists name before list_id.
	 */
	public JSONObject executeRename(String token, String listId, String newListName)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_rename";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_NAME, newListName));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}

	/**
	 * The signature order is (token, listId, bizId), but the body adds business_id before list_id.
	 * Both arguments are Strings, so swapping them at a call site still compiles.
	 */
	public JSONObject executeAddBiz(String token, String listId, String bizId)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_add_biz";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_BUSINESS_ID, bizId));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
		
	}
	
	/**
	 * Sends exactly the same fields as executeAddBiz; only the endpoint path differs.
	 */
	public JSONObject executeRemoveBiz(String token, String listId, String bizId)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_remove_biz";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_BUSINESS_ID, bizId));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}
	
	/**
	 * The body holds only apikey, ver, format, token and list_id.
	 */
	public JSONObject executeFollowList(String token, String listId)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_follow";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}
	
	/**
	 * Builds the same body as executeFollowList and posts it to the unfollow path instead.
	 */
	public JSONObject executeUnfollowList(String token, String listId)
	{
		String urlString = SolomoApiBaseRequest.getBaseUrl();
		urlString += "business/favorite_list_unfollow";

		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
		
		uriBuilder.appendQueryParameter("format", "json");
		ArrayList<NameValuePair> postParam = new ArrayList<NameValuePair>();
		
		postParam.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
		postParam.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
		postParam.add(new BasicNameValuePair("format", "json"));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, token));
		postParam.add(new BasicNameValuePair(PARAM_FIELD_LIST_ID, listId));
		
        urlString = uriBuilder.build().toString();
        
        JSONObject json = null;
		String result = null;
		try {
			result = postUrl(urlString, postParam, false);
		} catch (IOException ioe) {
			Log.i(TAG, "exception " + ioe);
		}
			
		if (result == null) {
			Log.i(TAG, "null result from query");

			return null;
		}
	    
		try {
			//
			// parse the JSON output from the API
			// 
			JSONTokener tokener = new JSONTokener(result);
			json = (JSONObject) tokener.nextValue();
		} catch (Exception e) {
            Log.i(TAG, "exception is " + e.toString());
        }        

        return json;
	}

    /**
     * Tag for every Log.i call above. All failures here are logged at info level and never
     * rethrown.
     */
    private static final String TAG = "bizfavelistreq";
    
    
    //
    // parameter strings
    //
    public static final String PARAM_FIELD_USER_ID = "user_id";
    public static final String PARAM_FIELD_TOKEN = "token";	    
	/**
	 * This and PARAM_FIELD_LIST_ID are instance fields rather than static ones, so code outside
	 * the class can read them only through an object.
	 */
	public final String PARAM_FIELD_LIST_NAME = "name";
	public static final String PARAM_FIELD_BUSINESS_ID = "business_id";
	public final String PARAM_FIELD_LIST_ID= "list_id";
}
