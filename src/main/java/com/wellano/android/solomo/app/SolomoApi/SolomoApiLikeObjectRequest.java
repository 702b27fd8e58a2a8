/*
 * Sends a like for one object on behalf of a chat user to the like endpoint and returns the
 * server's reply parsed as a JSON object. execute builds a list of form parameters, posts it with
 * the inherited postUrl, and then parses the body with JSONTokener. An IOException from the post,
 * or any exception while parsing, is logged under TAG, and in those cases null is returned instead
 * of an exception being thrown.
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

/**
 * Makes a web request to /like to like either a photo, channel or other content of the system
 */

public class SolomoApiLikeObjectRequest extends SolomoApiBaseRequest {

    private final static String TAG="LikeObject";


    public SolomoApiLikeObjectRequest(){
    }


    /**
     * Executes the query and returns the result upon completing
     * @param inputToken
     * @return JSONObject of content, or NULL if the http request fails
     */
    public JSONObject execute(String inputToken, String inputUserId, String chatUserId, String chatUserType, String inputObjectId, String inputObjectType) {
        JSONObject jsObject=null;

        // The format=json query is already part of this path string, so it reaches the server in
        // the URL as well as in the form body added below.
        String apiURL="like?format=json";

        String urlString = getBaseUrl() + apiURL;
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        // The requesting account and the liker come from separate arguments, so the liker recorded
        // by liking_user_id and liking_user_type can differ from base_user_id.
        nvp.add(new BasicNameValuePair("base_user_id",inputUserId));
        nvp.add(new BasicNameValuePair("likeable_id",inputObjectId));
        nvp.add(new BasicNameValuePair("likeable_type",inputObjectType));
        nvp.add(new BasicNameValuePair("liking_user_id",chatUserId));
        nvp.add(new BasicNameValuePair("liking_user_type",chatUserType));
        nvp.add(new BasicNameValuePair("token",inputToken));

        String url = uriBuilder.build().toString();
        String result=null;
        try {
            result = postUrl(url,nvp,false);
        } catch (IOException ioe) {
            // Unlike the sibling requests, a null result is not checked here; it goes straight to
            // the parse step below, whose catch-all handler logs the resulting exception and
            // leaves jsObject null.
            Log.i(TAG,"exception " + ioe);
        }
        try {
            // nextValue returns whatever JSON value starts the body, so an array or bare string
            // reply makes the cast throw ClassCastException, which the broad catch turns into a
            // null return.
            jsObject = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception exc) {
            Log.i(TAG,"exception is " + exc.toString());
        }
        return jsObject;
    }
}
