/*
 * Fetches analytics for one business over a period with a GET request and returns the reply parsed
 * as a JSON object, or null on failure. The business id goes into the URL path. The key, version,
 * format, token and period go into the query string through Uri.Builder, which encodes each value,
 * and then getUrl from SolomoApiBaseRequest is called.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiBusinessAnalytics extends SolomoApiBaseRequest {
    public static final String PARAM_FIELD_ANALYTICS_PERIOD = "period";

    private static final String TAG = "BizAnalytics";

    public JSONObject execute(String inputBusinessId, String inputToken, String inputPeriod) {
        String fullUrl = SolomoApiBaseRequest.getBaseUrl() + "business/analytics/" + inputBusinessId;
        String res = null;

        Uri.Builder uriBuilder = Uri.parse(fullUrl).buildUpon();

        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("ver", "a.0.9.8.08.20.2016");
        uriBuilder.appendQueryParameter("format", "json");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter(PARAM_FIELD_ANALYTICS_PERIOD, inputPeriod);

        Uri queryUri = uriBuilder.build();
        fullUrl = queryUri.toString();

        // Only IOException is caught here; any other exception from getUrl reaches the caller.
        try {
            res = getUrl(fullUrl, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject jo = null;

        try {
            // A null res is logged and gives null. Text that is not a JSON object makes the cast
            // throw inside this try, which also gives null.
            if (res == null) {
                Log.i(TAG, "null result from query");
            } else {
                jo = (JSONObject)new JSONTokener(res).nextValue();
            }
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jo;
    }
}
