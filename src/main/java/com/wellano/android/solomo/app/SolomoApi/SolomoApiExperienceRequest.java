/*
 * Fetches data about a single experience: its main record, its deep_experiences record, its photo
 * list, and a blog post looked up at a separate address. Three of the calls send a GET to the
 * inherited base URL with the experience id in the path and the API key, token and user id as
 * query parameters. executeBlog instead starts from a string resource and sends only a slug and an
 * embed flag. Every method fetches with getUrl and parses with JSONTokener, and returns null when
 * the fetch fails or the body is not the expected JSON type: an array for the blog, an object for
 * the rest.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * API request to get data for a single experience.
 */
public class SolomoApiExperienceRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ExperienceDetailsApi";
    /**
     * Query name under which executeBlog sends the blog link it is given.
     */
    private static final String PARAM_FIELD_LINK = "slug";

    /**
     * Execute the request.
     * <p>
     * Parameters
     * @param inputUserId Parameter added to identify the user
     * @param inputToken Parameter to add a security token
     * @param experienceId Parameter to identify the experience we want to fetch
     * @return JSON Object representing the experience details.
     */
    public JSONObject execute(String inputUserId, String inputToken, String experienceId) {
        String url = getBaseUrl();
        // experienceId is put into the path as-is, without encoding, so it must not contain "/",
        // "?" or "#"; e.g. id 42 gives <base>experiences/42 before the query string.
        url += "experiences/" + experienceId;
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
        url = uriBuilder.build().toString();
        // An IOException is only logged; the null check below then returns null.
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
        // A reply that is valid JSON but not an object fails the cast; the broad catch logs it and
        // null is returned.
        try {
            JSONTokener tokener = new JSONTokener(result);
            object = (JSONObject) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

    /**
     * Same parameters, error handling and parsing as execute, but the id goes under the
     * deep_experiences/ path instead of experiences/.
     */
    public JSONObject executeSlug(String inputUserId, String inputToken, String experienceId) {
        String url = getBaseUrl();
        url += "deep_experiences/" + experienceId;
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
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

    public JSONArray executeBlog(String blogUrl) {
        // The address comes from the experience_blog_url string resource, not getBaseUrl, and no
        // API key, token or user id is sent; e.g. a blogUrl of my-post gives
        // ?slug=my-post&_embed=true.
        String url = mAppContext.getString(com.wellano.android.solomo.app.R.string.experience_blog_url);
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter(PARAM_FIELD_LINK, blogUrl);
        // String.valueOf(true) yields the literal text "true" as the parameter value.
        uriBuilder.appendQueryParameter("_embed", String.valueOf(true));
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
        
        // Convert raw result into JSON array.
        JSONArray object = null;
        try {
            JSONTokener tokener = new JSONTokener(result);
            // A top-level JSON array is expected here; an object reply fails this cast and the
            // method returns null.
            object = (JSONArray) tokener.nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

    public JSONObject executePhotos(String inputUserId, String inputToken, String experienceId) {
        String url = getBaseUrl();
        // The photos sub-resource of the experience; e.g. id 42 gives <base>experiences/42/photos.
        url += "experiences/" + experienceId + "/photos";
        String result = null;
          
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);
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
}
