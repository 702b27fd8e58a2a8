/*
 * Requests the ab_contacts_list endpoint for one user with a single GET. The path is appended to
 * the inherited base URL, and every parameter, token and user_id included, goes in the query
 * string. The inherited getUrl makes the call, and the reply body is parsed into a JSONObject. An
 * IOException, an absent body, or a body that is not a JSON object is logged and returned as null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiContactsGet extends SolomoApiBaseRequest {

    private static final String TAG = "GetContacts";

    /**
     * Returns the parsed reply, or null after any logged failure, so callers must check for null
     * before reading fields.
     */
    public JSONObject execute (String inputUserId, String inputToken) {

        String url = getBaseUrl();
        url += "ab_contacts_list";

        final String myUrl;
        myUrl = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver",    "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token",  inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .build()
                .toString();

        String jsonString = null;
        try {
            jsonString = getUrl(myUrl, false) ;
        } catch(IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // prepare return object
        JSONObject jString = null;

        if( jsonString == null ) {
            Log.i(TAG, "null result from query");
            return null;
        } else {
            // convert string to JSONObject
            try {
                // nextValue returns whatever value the body starts with, so a JSON array or a bare
                // string fails the cast and lands in the catch, like malformed text does.
                JSONObject jObject = (JSONObject) new JSONTokener(jsonString).nextValue();
                jString = jObject ;
            } catch(Exception je) {
                Log.i(TAG, "exception is " + je.toString());
                return null;
            }

        }


        return jString;

    }
}
