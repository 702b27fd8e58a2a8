/*
 * Creates reviews and lists them through the reviews endpoint. executeCreate posts its fields as a
 * name-value list through the inherited postUrl. Both executeGetList overloads put their fields in
 * the URL query and use getUrl, and they differ only in whether an order parameter is sent. Every
 * method ends the same way: a failed call or an unparseable reply is logged, and the method
 * returns null instead of throwing.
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

public class SolomoApiReviewRequest extends SolomoApiBaseRequest {
    private static final String TAG = "ReviewRequest";

    // Params for Get List of reviews
    private static final String PARAM_OBJECT_ID = "reviewable_id";
    private static final String PARAM_OBJECT_TYPE = "reviewable_type";
    private static final String PARAM_PAGE = "page";
    private static final String PARAM_ORDER = "order";

    // Params for Set review
    private static final String PARAM_REVIEW = "review[review]";
    /**
     * These keys nest each field under a review[...] prefix, and the like value sits two levels
     * deep. The create request's review data therefore travels as one group beside the flat
     * apikey, token and user_id fields.
     */
    private static final String PARAM_LIKE = "review[likes_attributes][value]";
    private static final String PARAM_REVIEW_OBJECT = "review[reviewable_id]";
    private static final String PARAM_REVIEW_TYPE = "review[reviewable_type]";
    private static final String PARAM_REVIEW_USER = "review[reviewable_user_id]";

    /**
     * inputId is sent twice, as user_id and as review[reviewable_user_id] inside the review group,
     * so both pairs always carry the same user.
     */
    public JSONObject executeCreate(String inputId, String inputToken, String objectId, String objectType, String value, String like) {
        String url = getBaseUrl() + "reviews";
        String result = null;
        // The builder adds no query parameters, so the posted URL is the reviews endpoint as
        // parsed, and every field travels in params.
        Uri.Builder builder = Uri.parse(url).buildUpon();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("token", inputToken));
        params.add(new BasicNameValuePair("user_id", inputId));

        // Params for review
        params.add(new BasicNameValuePair(PARAM_REVIEW_USER, inputId));
        params.add(new BasicNameValuePair(PARAM_REVIEW_OBJECT, objectId));
        params.add(new BasicNameValuePair(PARAM_REVIEW_TYPE, objectType));
        params.add(new BasicNameValuePair(PARAM_REVIEW, value));
        params.add(new BasicNameValuePair(PARAM_LIKE, like));

        url = builder.build().toString();

        Log.i(TAG, "Review request started");

        try {
            result = postUrl(url, params, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG, "Review request finished");

        }

        JSONObject object = null;

        // No null-result log here: a null result simply skips parsing and the method returns null.
        try {
            if (result != null) {
                object =  (JSONObject) new JSONTokener(result).nextValue();
            }
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }

    /**
     * Lists reviews for one reviewable object. page and order are passed through unchanged as
     * strings, so a page of "2" becomes page=2 in the query.
     */
    public JSONObject executeGetList(String inputId, String inputToken, String objectId, String objectType, String page, String order) {
        String url = getBaseUrl() + "reviews";
        String result = null;
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputId)
                .appendQueryParameter(PARAM_OBJECT_ID, objectId)
                .appendQueryParameter(PARAM_OBJECT_TYPE, objectType)
                .appendQueryParameter(PARAM_PAGE, page)
                .appendQueryParameter(PARAM_ORDER, order)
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

    /**
     * Same request as the six-argument overload, but with no order parameter in the query.
     */
    public JSONObject executeGetList(String inputId, String inputToken, String objectId, String objectType, String page) {
        String url = getBaseUrl() + "reviews";
        String result = null;
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputId)
                .appendQueryParameter(PARAM_OBJECT_ID, objectId)
                .appendQueryParameter(PARAM_OBJECT_TYPE, objectType)
                .appendQueryParameter(PARAM_PAGE, page)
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
