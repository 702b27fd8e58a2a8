/*
 * Sets the title and description of a photo by posting them, with the token and the photo id, to
 * the update_text endpoint, then returns the reply parsed as a JSON object. execute logs the
 * problem and returns null when postUrl throws an IOException, returns no body, or the body does
 * not parse to an object.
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
 * Makes a web request to /photos/update_text, used to set or update the title and
 * description of a photo object
 */

public class SolomoApiPhotoUpdateRequest extends SolomoApiBaseRequest {

    private static final String TAG="ApiPhotoUpdate";

    public static final String PARAM_FIELD_PHOTO_ID="id";
    public static final String PARAM_FIELD_TITLE="title";
    public static final String PARAM_FIELD_DESCRIPTION = "description";

    public SolomoApiPhotoUpdateRequest(){

    }

    public JSONObject execute(String inputToken, String entityId, String titleText, String descriptionText) {
        JSONObject objOutput=null;

        String apiURL="photos/update_text";
        String urlString = getBaseUrl() + apiURL;
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format","json"));
        // Only the token identifies the caller; unlike the photo delete request, no user_id is
        // sent.
        nvp.add(new BasicNameValuePair("token",inputToken));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_PHOTO_ID, entityId));
        // Both text fields are added to the list even when null. Description is added before
        // title, which only changes the order of the fields in the body.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_DESCRIPTION, descriptionText));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TITLE, titleText));

        String url = uriBuilder.build().toString();

        String result=null;
        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        if (result==null) {
            Log.i(TAG,"null result from request");
        } else {
            try {
                // An array or other non-object reply makes the cast throw, and the catch leaves
                // objOutput null.
                objOutput = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return objOutput;
    }
}
