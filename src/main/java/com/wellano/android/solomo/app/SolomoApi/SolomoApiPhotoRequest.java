/*
 * Handles two photo calls. executeGetDetails reads one photo with a GET request on a path built
 * from its id. executeDelete posts the token, the user id and the photo id to the destroy
 * endpoint. Both return the reply parsed as a JSON object, or null when the call throws an
 * IOException, returns no body, or the body is not a JSON object; errors are logged under TAG.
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
 * Makes a web request to /photos for various photo methods
 */

public class SolomoApiPhotoRequest extends SolomoApiBaseRequest {

    private static final String TAG="ApiPhotoRequest";

    public SolomoApiPhotoRequest(){
    }

    /**
     * photoId is inserted into the path as raw text, unlike the query values, which
     * appendQueryParameter encodes. For example, photoId 42 gives photos/42, and a null photoId
     * gives photos/null.
     */
    public JSONObject executeGetDetails(String photoId) {
        JSONObject objOutput=null;

        String apiURL="photos/" + photoId;

        String urlString=getBaseUrl()+apiURL;
        Uri.Builder uriBuilder=Uri.parse(urlString).buildUpon();
        // No token or user id is sent, so the details request carries only apikey, ver and format.
        urlString=uriBuilder.appendQueryParameter("apikey","YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format","json")
                .build().toString();

        String result = null;
        try {
            result=getUrl(urlString, false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        if (result==null) {
            Log.i(TAG,"null result from query");
        } else {
            try {
                objOutput = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG,"exception is " + je.toString());
            }
        }
        return objOutput;
    }

    /**
     * The photo id goes in the POST body as the id field rather than in the path, and the token
     * and user_id travel with it in the same body.
     */
    public JSONObject executeDelete(String inputToken, String userId, String photoId) {
        JSONObject objOutput=null;

        String apiURL="photos/destroy";
        String urlString = getBaseUrl() + apiURL;
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        nvp.add(new BasicNameValuePair("token",inputToken));
        nvp.add(new BasicNameValuePair("user_id",userId));
        nvp.add(new BasicNameValuePair("id",photoId));

        String url = uriBuilder.build().toString();
        String result=null;
        try {
            result = postUrl(url,nvp,false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        // This is the same null guard as in the details call: parsing runs only when postUrl
        // returned a body.
        if (result==null) {
            Log.i(TAG,"null result from request");
        } else {
            try {
                objOutput = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG,"exception is " + je.toString());
            }
        }
        return objOutput;
    }
}
