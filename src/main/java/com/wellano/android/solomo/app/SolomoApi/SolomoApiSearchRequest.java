/*
 * Runs location-based searches for businesses, deals and events. Each is a GET built with
 * Uri.Builder and fetched through the inherited getUrl with its flag set to true. All of them
 * carry the API key, version, coordinates, session token and user id. Business searches add
 * repeated keyword parameters and a result count, while deal and event searches add a free-text
 * query and a fixed radius of 5000. Each method returns the reply parsed as a JSONObject, or null
 * after logging a fetch error, a null reply or a parse failure.
 */
package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SolomoApiSearchRequest extends SolomoApiBaseRequest {
    private static final String TAG = "SolomoApiSearchRequest";
    private static final String PARAM_LATITUDE = "lat";
    private static final String PARAM_LONGITUDE = "lng";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_FEATURED = "featured";
    private static final String PARAM_KEYWORDS = "keywords[]";
    private static final String PARAM_NUM_RESULTS = "numresults";

    /**
     * Unlike the other parameter names, this is a public, non-static field, so it is read through
     * an instance.
     */
    public final String PARAM_QUERY = "query";

    // For businesses search
    public JSONObject executeBizSearch(String[] searchTerms, String sessionToken, String userId, String latitude, String longitude, boolean search_locally, String RadiusMeters, int searchSource, String sortOrder, boolean delivery) {

        // Business search with a fixed page size: numresults is always "10" and no sortby
        // parameter is added. Only the coordinates, token, user id and keywords vary between
        // calls.
        String url = getBaseUrl() + "search/searchv5";

        String result = null;

        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter(PARAM_NUM_RESULTS, "10")
                .appendQueryParameter("format", "json")
                .appendQueryParameter(PARAM_LATITUDE, latitude)
                .appendQueryParameter(PARAM_LONGITUDE, longitude);

        builder.appendQueryParameter("token", sessionToken)
                .appendQueryParameter("user_id", userId);

        // Each term becomes its own keywords[] pair. For example, {"pizza", "pasta"} yields
        // keywords%5B%5D=pizza&keywords%5B%5D=pasta, because Uri.Builder percent-encodes the
        // brackets in the key. A null or empty array adds no keyword at all.
        if (searchTerms != null && searchTerms.length > 0) {
            for (String searchTerm : searchTerms) {
                builder.appendQueryParameter(PARAM_KEYWORDS, searchTerm);
            }
        }

        url = builder.build().toString();

        try {
            result = getUrl(url, true);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je);
            }
        }
        return object;
    }

    public JSONObject executeBizSearch(String[] searchTerms, String sessionToken, String userId, String latitude, String longitude, boolean search_locally, String RadiusMeters, int searchSource, String sortOrder, int numresults) {

        // Same search as the overload above, except that the caller picks the result count and
        // sortOrder is sent as sortby.
        String url = getBaseUrl() + "search/searchv5";

        String result = null;

        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter(PARAM_NUM_RESULTS, String.valueOf(numresults))
                .appendQueryParameter("format", "json")
                .appendQueryParameter(PARAM_LATITUDE, latitude)
                .appendQueryParameter(PARAM_LONGITUDE, longitude);

        builder.appendQueryParameter("token", sessionToken)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("sortby", sortOrder);

        if (searchTerms != null && searchTerms.length > 0) {
            for (String searchTerm : searchTerms) {
                builder.appendQueryParameter(PARAM_KEYWORDS, searchTerm);
            }
        }

        url = builder.build().toString();

        try {
            // The true flag matches every other search in this class. It differs from the false
            // used by the review and product requests.
            result = getUrl(url, true);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je);
            }
        }
        return object;
    }

    public JSONObject executeDealSearch(String sessionToken, String userId, String query, String latitude, String longitude) {

        // Deal search sends the free-text query and a fixed radius of 5000 along with the
        // coordinates. The radius is not taken from the caller.
        String url = getBaseUrl() + "deals/search";

        String result = null;

        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter(PARAM_LATITUDE, latitude)
                .appendQueryParameter(PARAM_LONGITUDE, longitude)
                .appendQueryParameter("token", sessionToken)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter(PARAM_QUERY, query)
                .appendQueryParameter(PARAM_RADIUS, "5000");

        url = builder.build().toString();

        try {
            result = getUrl(url, true);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je);
            }
        }
        return object;
    }

    public JSONObject executeEventSearch(String sessionToken, String userId, String query, String latitude, String longitude) {

        // Event search builds the same parameters as the deal search against events/searchv2, only
        // in a different order. The order within the query string does not change which values are
        // sent.
        String url = getBaseUrl() + "events/searchv2";

        String result = null;

        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter(PARAM_LATITUDE, latitude)
                .appendQueryParameter(PARAM_LONGITUDE, longitude)
                .appendQueryParameter("token", sessionToken)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter(PARAM_RADIUS, "5000")
                .appendQueryParameter(PARAM_QUERY, query);

        url = builder.build().toString();

        try {
            result = getUrl(url, true);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {

                Log.i(TAG, "exception is " + je);
            }
        }
        return object;
    }
}
