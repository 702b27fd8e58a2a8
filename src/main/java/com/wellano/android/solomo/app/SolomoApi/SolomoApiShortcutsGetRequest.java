/*
 * Fetches the shortcuts for one user and business as JSON. The user id, token and business id go
 * into the query string of a GET on the base URL, and a failed request or an unparsable reply
 * yields null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiShortcutsGetRequest extends SolomoApiBaseRequest {

    private static final String TAG = "ApiShortcutsGet";

    /**
     * Returns null when getUrl throws an IOException, returns null, or the body is not a single
     * JSON object; these failures are logged rather than thrown to the caller.
     */
    public  JSONObject execute(String inputUserId, String inputToken, String businessId) {

        String httpquery_string = getBaseUrl() + "shortcuts";

        // add the fields
        Uri.Builder builder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .appendQueryParameter("business_id", businessId);

        // build that query
        httpquery_string = builder.build().toString();

        String response = null;
        try {
            response = getUrl(httpquery_string,false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        JSONObject jsonobject = null;
        if (response == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                // Tranform the string into a json object
                final JSONTokener tokener = new JSONTokener(response);
                // A JSON array or other value at the top level fails the cast and is caught like a
                // parse error.
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }
}
