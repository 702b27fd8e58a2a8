/*
 * Sends GET requests to the server's experience listing and experience search endpoints and turns
 * each reply into a JSON object. Each method adds its endpoint path to the inherited base URL. It
 * puts the API key, token, user id and its own filters into the query string with Uri.Builder,
 * fetches through the inherited getUrl, and parses the body with JSONTokener. No state is kept
 * between calls, and the field-name constants keep the three requests using the same server
 * parameter names. A network failure, an unparseable body or a reply that is not a JSON object
 * gives null instead of an exception.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiExperienceList extends SolomoApiBaseRequest {
    private static final String TAG = "ExperienceListApi";
    private static final String PARAM_FIELD_TYPE = "type";
    private static final String PARAM_FIELD_PAGE = "page";
    /**
     * Query name for the free-text search term in executeSearchExperiences; the server reads it as
     * "b", not "query".
     */
    private static final String PARAM_FIELD_QUERY = "b";
    private static final String PARAM_FIELD_CATEGORY = "category_id";
    private static final String PARAM_FIELD_ORDER = "order_by";
    private static final String PARAM_FIELD_ORDER_TYPE = "order";

    /**
     * Execute the request.
     * <p>
     * This places several parameters along with the type and page.
     * @param inputUserId Parameter added to identify the user
     * @param inputToken Parameter to add a security token
     * @param type Type of experiences to return
     * @param page Page number to return
     * @return JSON Object representing the experience results.
     */
    public JSONObject executeGetExperiences(String inputUserId, String inputToken, String type, String page) {
        // The path is joined to the base URL with no separator added, so the base URL must already
        // end with a slash for "experiences" to form its own path segment.
        String url = getBaseUrl();
        url += "experiences";
        String result = null;
          
        // appendQueryParameter percent-encodes each value, so a type or page holding spaces or "&"
        // stays one parameter; e.g. page "2" adds page=2 to the query.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
        uriBuilder.appendQueryParameter(PARAM_FIELD_TYPE, type);
        uriBuilder.appendQueryParameter(PARAM_FIELD_PAGE, page);
        url = uriBuilder.build().toString();
        try {
        	// An IOException is only logged; result stays null and the check below turns that into
        	// a null return.
        	result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        // nextValue returns whatever JSON value the body starts with. If that is an array or a
        // bare string, the cast throws ClassCastException, which the broad catch logs, and object
        // stays null.
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

    /**
     * Same endpoint and parsing as the four-argument overload but with no type filter, so only
     * apikey, token, user_id and page are sent.
     */
    public JSONObject executeGetExperiences(String inputUserId, String inputToken, String page) {
        String url = getBaseUrl();
        url += "experiences";
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
        uriBuilder.appendQueryParameter(PARAM_FIELD_PAGE, page);
        url = uriBuilder.build().toString();
        try {
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

    /**
     * Searches the search_experiences endpoint with text, sort field, sort direction and page.
     * Unlike the two listing calls, it also sends format=json.
     */
    public JSONObject executeSearchExperiences(String inputUserId, String inputToken, String query,
            String category, String order, String orderType, String page) {
        String url = getBaseUrl();
        url += "search_experiences";
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("format", "json");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
        uriBuilder.appendQueryParameter(PARAM_FIELD_QUERY, query);
        uriBuilder.appendQueryParameter(PARAM_FIELD_ORDER, order);
        uriBuilder.appendQueryParameter(PARAM_FIELD_ORDER_TYPE, orderType);
        uriBuilder.appendQueryParameter(PARAM_FIELD_PAGE, page);
        url = uriBuilder.build().toString();
        // The category is added by re-parsing the built URL and extending it, so category_id comes
        // after page; a null category leaves the parameter out altogether.
        if(category != null) {
        	uriBuilder = Uri.parse(url).buildUpon();
        	uriBuilder.appendQueryParameter(PARAM_FIELD_CATEGORY, category);
        	url = uriBuilder.build().toString();
        }
        try {
        	result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        
        // A failed fetch returns null here, before parsing, so the tokenizer never sees a null
        // body.
        if (result == null) {
        	Log.i(TAG, "null result from query");
        	return null;
        }
        
        // Convert raw result into JSON object.
        JSONObject object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }
}
