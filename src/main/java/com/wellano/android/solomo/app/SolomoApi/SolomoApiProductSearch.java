/*
 * Sends a product search to the products/searchv2 endpoint through the inherited getUrl and parses
 * the reply into a JSONObject. The query, session token and coordinates go into the URL as query
 * parameters. An IOException from the fetch, a null reply and a reply that fails to parse are each
 * only logged, and each makes execute return null, so callers must check for null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiProductSearch extends SolomoApiBaseRequest {
    private static final String PARAM_LATITUDE = "lat";
    private static final String PARAM_LONGITUDE = "lng";
    private static final String TAG = "ProdSearch";

    public JSONObject execute(String inputToken, String inputQuery, String latitude, String longitude) {
        String url = getBaseUrl() + "products/searchv2";
        String result = null;
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("query", inputQuery)
                .appendQueryParameter(PARAM_LATITUDE, latitude)
                .appendQueryParameter(PARAM_LONGITUDE, longitude)
                .build()
                .toString();

        try {
            result = getUrl(url, false);
        }  catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                // nextValue returns whichever top-level JSON value the text holds. A JSON array or
                // a bare string makes the cast throw ClassCastException, which the broad catch
                // turns into a null result.
                object =  (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return object;
    }
}
