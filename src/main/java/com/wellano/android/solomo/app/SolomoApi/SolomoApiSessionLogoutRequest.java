/*
 * Sends a sign-out request for one user session and turns the reply into a JSON object. The id and
 * token go into the query string of a GET built on the base URL, and any caught network or parse
 * failure is logged and yields null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiSessionLogoutRequest extends SolomoApiBaseRequest {

    private static final String TAG = "SolomoLogoutApiRequest";

    /**
     * Returns the parsed reply, or null when getUrl throws an IOException, returns null, or the
     * body is not a JSON object; SolomoApiSessionTask treats that null as a failed logout.
     */
    public JSONObject execute(String inputId, String inputToken) {

        String httpquery_string = getBaseUrl() + "sign_out";

        // add the fields
        Uri.Builder builder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("id", inputId);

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
                // A body that parses to an array or bare value fails this cast, and the catch
                // below turns that, like malformed text, into a null result.
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }
}
