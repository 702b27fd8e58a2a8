/*
 * Fetches the customer list of one business with a GET to business/customer_list. The api key,
 * business id, version, format and token go in the query string, not in a body. The reply text is
 * parsed into a JSONObject; an IOException, a null reply or a non-object reply is logged and gives
 * null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessCustomerGetList extends SolomoApiBaseRequest {
    private static final String TAG = "BizCustomerList";

    public JSONObject execute(String inputBusinessId, String inputToken) {
        //start building the url string
        String url = getBaseUrl() + "business/customer_list";

        String result = null;
        JSONObject object;
        Uri parsedUri = Uri.parse(url);
        // use a Uri Builder to deal with adding of the query params to the base URI
        Uri.Builder builder = parsedUri.buildUpon();

        // appendQueryParameter encodes each key and value, so a token holding characters like & or
        // = reaches the server as data, not as extra parameters.
        builder.appendQueryParameter("apikey", "YOUR_API_KEY");
        builder.appendQueryParameter("id", inputBusinessId);
        builder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        builder.appendQueryParameter("format", "json");
        builder.appendQueryParameter("token", inputToken);

        url = builder.build().toString()
        ;

        try {
            // do the network query
            result = getUrl(url, false);

        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        // process the json result
        if (result == null) {
            Log.i(TAG, "null result from query");
            object = null;
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                object = null;
            }
        }
        return object;
    }

}
