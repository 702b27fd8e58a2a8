/*
 * Creates a like with an explicit value on an object by posting form fields to the likes endpoint,
 * then returns the reply parsed as a JSON object. executeCreate sends the same user id both as the
 * requester and as the liker. It logs the start and finish of the network call. Parsing is skipped
 * when no response came back, so a failed post returns null directly.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a web request to /likes to create a like on an object
 */

public class SolomoApiLikeRequest extends SolomoApiBaseRequest {
    final private static String TAG = "LikeRequest";
    /**
     * These bracketed keys send the like's own fields under like[...] form names, separate from
     * the top-level user_id and token.
     */
    final private static String PARAM_LIKE_OBJECT = "like[likeable_id]";
    final private static String PARAM_LIKE_USER = "like[liking_user_id]";
    final private static String PARAM_LIKE_TYPE = "like[likeable_type]";
    final private static String PARAM_LIKE="like[value]";

    public SolomoApiLikeRequest(){
    }

    /**
     * Makes a like API call
     * @param inputId
     * @param inputToken
     * @return JSONObject of the response, or NULL if the request fails
     */
    public JSONObject executeCreate(String inputId, String inputToken, String objectId, String objectType, String value) {


        JSONObject jsOutput = null;

        String apiURL = "likes";

        String url = getBaseUrl() + apiURL;
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id", inputId));
        // inputId fills both user_id and like[liking_user_id], so a like created here is always
        // attributed to the requesting user.
        nvp.add(new BasicNameValuePair(PARAM_LIKE_USER, inputId));
        nvp.add(new BasicNameValuePair(PARAM_LIKE_OBJECT, objectId));
        nvp.add(new BasicNameValuePair(PARAM_LIKE_TYPE, objectType));
        // value is forwarded as given with no check, so its format is whatever the caller passes.
        nvp.add(new BasicNameValuePair(PARAM_LIKE, value));


        url = uriBuilder.build().toString();
        String result = null;
        Log.i(TAG, "Like request started");
        try {
            result = postUrl(url, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Like request finished");
        }
        try {
            // A null result skips parsing entirely; otherwise an array or non-JSON body raises an
            // exception that the catch turns into a null return.
            jsOutput = result == null ? null : (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return jsOutput;
    }

}
