package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a web request to /product
 */

public class SolomoApiProductRequest extends SolomoApiBaseRequest {

    private final static String TAG="SolomoApiProductRequest";

    public SolomoApiProductRequest(){
    }


    /**
     * Executes the query and returns the result upon completing
     * @param inputUserId
     * @param inputToken
     * @param productId
     * @return JSONObject of product, or NULL if the http get request fails
     */
    public JSONObject executeGetDetails(String inputUserId, String inputToken, String productId) {
        // Stays null if the request fails or the response is not a JSON object.
        JSONObject jsObject=null;

        // The id is placed in the query string by concatenation, so it is not URL-encoded. The
        // builder then appends the other parameters after it.
        String urlString = getBaseUrl() + "product/getbyid?id=" + productId;

        String url=null;

        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
       url=uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY")

                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format","json")
                .appendQueryParameter("token",inputToken)
                .appendQueryParameter("user_id",inputUserId)
                .build()
                .toString();
        String result = null;
        try {
            result=getUrl(url,false);
        } catch (IOException ioe) {
            Log.i(TAG,"exception " + ioe);
        }
        // A null result is logged and parsing is skipped.
        if (result==null) {
            Log.i(TAG,"null result from query");
        } else {
            try {
                jsObject = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG,"exception is " + je.toString());
            }
        }
        return jsObject;
    }


}
