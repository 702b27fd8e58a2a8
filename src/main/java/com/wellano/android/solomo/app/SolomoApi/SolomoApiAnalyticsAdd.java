package com.wellano.android.solomo.app.SolomoApi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Records one view of an object that belongs to a business (mi_analytics/register, the path that
 * SolomoApiGenericAnalytics posts to). All values go in the POST body.
 */
public class SolomoApiAnalyticsAdd extends SolomoApiBaseRequest {
    private static final String TAG = "ApiAnalyticsAdd";

    /**
     * Null values are left out rather than sent, since a null value would stop the whole request.
     * Returns null on a network failure or a body that is not a JSON object.
     */
    public JSONObject execute(String inputToken, String inputBusinessId, String inputObjectType, String inputObjectId) {
        // format=json is sent in the query string here and as a body field below, so the reply
        // format is asked for both ways.
        String url = getBaseUrl() + "mi_analytics/register?format=json";
        String result = null;

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, miApiKey));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_APP_VERSION, currentAppVersion));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FORMAT, PARAM_VALUE_FORMAT));
        // The three fields above are always sent; each of these four goes in only when the caller
        // gives it.
        if (inputToken != null) {
            nvp.add(new BasicNameValuePair(PARAM_FIELD_TOKEN, inputToken));
        }
        if (inputBusinessId != null) {
            nvp.add(new BasicNameValuePair("business_id", inputBusinessId));
        }
        if (inputObjectType != null) {
            nvp.add(new BasicNameValuePair("object_type", inputObjectType));
        }
        if (inputObjectId != null) {
            nvp.add(new BasicNameValuePair("object_id", inputObjectId));
        }

        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // Both an IOException and a null from postUrl end up here.
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        JSONObject object = null;
        try {
            // A reply whose top-level value is not an object, such as an array or a bare string,
            // fails the cast. The catch turns that into a null return, the same as for malformed
            // JSON.
            object = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }
}
