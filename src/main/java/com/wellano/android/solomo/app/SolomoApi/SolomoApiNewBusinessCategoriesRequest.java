/*
 * Fetches category suggestions for a new business with a GET request and returns the reply as a
 * JSON object. execute appends the query parameters to the endpoint URL and calls the inherited
 * getUrl. It returns null when the request throws an IOException, returns nothing, or the body
 * does not parse to a JSON object.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a web request to /categories/suggestions_for_new_business
 */

public class SolomoApiNewBusinessCategoriesRequest extends SolomoApiBaseRequest {

    private final static String TAG="NewBusinessCat";
      public SolomoApiNewBusinessCategoriesRequest(){
    }


    /**
     * Executes the query and returns the result upon completing
     * @return JSONObject of categories, or NULL if the http get request fails
     */
    public JSONObject execute() {
        JSONObject jsObject=null;

        String urlString = getBaseUrl() + "categories/suggestions_for_new_business";

        String url=null;

        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
        // appendQueryParameter encodes each value, and the chained calls fix the order of the
        // parameters in the final URL.
        url=uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format","json")
                .build()
                .toString();
        String result = null;
        try {
            result=getUrl(url,false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        if (result==null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                // nextValue reads the first JSON value in the body. Casting it to JSONObject fails
                // for an array reply, which the catch logs before null is returned.
                jsObject = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG,"exception is " + je.toString());
            }
        }
        return jsObject;
    }
}
