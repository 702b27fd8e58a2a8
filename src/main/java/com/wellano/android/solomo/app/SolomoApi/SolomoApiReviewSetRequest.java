/*
 * Saves a rating for an entity by posting to ratings/set through the inherited postUrl. The entity
 * id and type, the rating value and the rating text travel in the posted name-value list, under
 * the short field names declared as public constants. The URL itself carries no query parameters.
 * An IOException, a null reply or an unparseable reply is logged and results in a null return.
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

public class SolomoApiReviewSetRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ApiBusinessReviewSet";

    public static final String PARAM_FIELD_REVIEW_RATING_VALUE = "r_value";
    public static final String PARAM_FIELD_REVIEW_TEXT = "r_text";
    public static final String PARAM_FIELD_REVIEW_SUBJECT_TYPE = "type";

    public JSONObject execute(String inputUserId, String inputToken, String entityId, String entityType, String ratingText, String ratingValue) {
        String url = getBaseUrl() + "ratings/set";
        String result = null;
        Uri.Builder builder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("token", inputToken));
        params.add(new BasicNameValuePair("user_id", inputUserId));
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));

        params.add(new BasicNameValuePair("id", entityId));
        params.add(new BasicNameValuePair(PARAM_FIELD_REVIEW_SUBJECT_TYPE, entityType));
        params.add(new BasicNameValuePair(PARAM_FIELD_REVIEW_RATING_VALUE, ratingValue));
        params.add(new BasicNameValuePair(PARAM_FIELD_REVIEW_TEXT, ratingText));

        // Rebuilding from the unmodified builder yields the same URL string as the parsed base.
        url = builder.build().toString();

        try {
            result = postUrl(url, params, false);
        } catch (IOException ioe) {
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
