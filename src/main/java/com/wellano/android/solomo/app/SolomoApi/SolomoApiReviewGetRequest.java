/*
 * Fetches one rating by id from the rating/{id} endpoint through the inherited getUrl and parses
 * the reply into a JSONObject. The rating id is sent twice: as the last path segment and again as
 * the id query parameter, next to the user id and session token. Fetch errors, a null reply and
 * parse failures are logged, and each of them yields null.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiReviewGetRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ApiReviewGetRequest";

    public JSONObject execute(String inputUserId, String inputToken, String ratingId) {
        // ratingId is joined into the path as raw text before Uri.parse. The copy added below as
        // the id parameter is percent-encoded by Uri.Builder.
        String url = getBaseUrl() + "rating/" + ratingId;
        String result = null;
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .appendQueryParameter("id", ratingId)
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
                object =  (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return object;
    }
}
