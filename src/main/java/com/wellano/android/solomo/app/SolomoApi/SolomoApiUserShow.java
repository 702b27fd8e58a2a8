/*
 * Makes the profile, location, payment card, booking, credit and social network calls for one user
 * and returns each reply as a JSON object. Every method sends the key with the caller's token and
 * user id, then reads with getUrl, writes with postUrl or removes with deleteUrl from the base
 * class. Only the profile and location reads also send version and format fields; the card,
 * booking and credit calls put ids straight into the path. Caught failures are logged and give
 * null.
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

public class SolomoApiUserShow extends SolomoApiBaseRequest {

    /**
     * Query keys for the other-user and paging fields used by the methods below.
     */
    private static final String PARAM_FIELD_OTHER_USER_ID = "other_user_id";
    private static final String PARAM_FIELD_PAGE = "page";
    private static final String PARAM_FIELD_QUERY_LIMIT = "query_limit";
    private static final String PARAM_FIELD_QUERY_OFFSET = "query_offset";
    private static final String PARAM_FIELD_STATUS = "status";
    private static final String TAG = "UserShow";
    /**
     * Requests the profile of inputOtherUserId, authenticated as inputUserId. offset and limit are
     * sent as decimal text with limit appended first, e.g. offset 20 and limit 10 become
     * query_limit=10&query_offset=20.
     */
    public JSONObject getFullProfile(String inputUserId, String inputToken,String inputOtherUserId, int offset, int limit) {
        String httpquery_string = getBaseUrl() + "users/show/";
        // param list
        Uri.Builder thebuilder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .appendQueryParameter(PARAM_FIELD_OTHER_USER_ID, inputOtherUserId)
                .appendQueryParameter(PARAM_FIELD_QUERY_LIMIT, String.valueOf(limit))
                .appendQueryParameter(PARAM_FIELD_QUERY_OFFSET,String.valueOf(offset));

        // build that query
        httpquery_string = thebuilder.build().toString();

        String response = null;
        try {
            // Only IOException is caught here; a null response or a body that is not a JSON object
            // both lead to a null return.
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
                // A top-level array or bare value fails this cast and is caught below, giving
                // null.
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }

    /**
     * Requests the location of inputOtherUserId with the same credential, version and format
     * fields as getFullProfile, but without paging.
     */
    public JSONObject getLocation(String inputUserId, String inputToken, String inputOtherUserId) {

        String httpquery_string = getBaseUrl() + "users/location/";

        // param list
        Uri.Builder thebuilder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .appendQueryParameter(PARAM_FIELD_OTHER_USER_ID, inputOtherUserId);

        // build that query
        httpquery_string = thebuilder.build().toString();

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
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;

    }

    /**
     * Adds a card for the user with one provider. The ids are joined into the path as given, e.g.
     * user 42 and provider 7 give base + rollins/services/v1/users/42/provider/7/sources/add,
     * while the card token and holder name go in the POST body.
     */
    public  JSONObject addCard(String inputUserId, String inputToken,String providerId, String cardToken, String holder) {
        String httpquery_string = getBaseUrl() + "rollins/services/v1/users/" + inputUserId + "/provider/" + providerId + "/sources/add";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon();

        // The user and provider ids are sent again in the body alongside the card fields.
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id", inputUserId));
        nvp.add(new BasicNameValuePair("provider_id", providerId));
        nvp.add(new BasicNameValuePair("card_token", cardToken));
        nvp.add(new BasicNameValuePair("card_holder", holder));

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        Log.i(TAG,"Add Card request started");

        // Catching Exception rather than IOException means any failure in postUrl, checked or
        // runtime, is logged and leaves response null; the finally log runs either way.
        try {
            response = postUrl(httpquery_string, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG,"Add Card request finished");
        }
        JSONObject jsonobject = null;
        try {
            // A null response short-circuits to null; otherwise the body must parse to a JSON
            // object, and a parse error or failed cast is logged and also gives null.
            jsonobject = (response == null) ? null : (JSONObject) new JSONTokener(response).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return jsonobject;
    }

    /**
     * Removes the card named by cardToken, sent in the body under card_id, through deleteUrl on
     * the same path scheme as addCard, ending in delete_payment_source.
     */
    public  JSONObject deleteCard(String inputUserId, String inputToken,String providerId, String cardToken) {
        String httpquery_string = getBaseUrl() + "rollins/services/v1/users/" + inputUserId + "/provider/" + providerId + "/delete_payment_source";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon();
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id", inputUserId));
        nvp.add(new BasicNameValuePair("provider_id", providerId));
        nvp.add(new BasicNameValuePair("card_id", cardToken));

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        Log.i(TAG,"Add Card request started");

        // As in addCard, any exception is caught and logged, leaving response null.
        try {
            response = deleteUrl(httpquery_string, nvp,false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG,"Add Card request finished");
        }
        JSONObject jsonobject = null;
        try {
            jsonobject = (response == null) ? null : (JSONObject) new JSONTokener(response).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jsonobject;
    }

    /**
     * Lists the user's stored cards for one provider by GET; unlike the add and delete calls, the
     * credentials travel in the query string, e.g.
     * .../users/42/provider/7/payment_sources?apikey=...&token=...&user_id=42.
     */
    public  JSONObject getCards(String inputUserId, String inputToken,String providerId) {
        String httpquery_string = getBaseUrl() + "rollins/services/v1/users/" + inputUserId + "/provider/" + providerId + "/payment_sources";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon();

        uriBuilder.appendQueryParameter("apikey", "YOUR_API_KEY");
        uriBuilder.appendQueryParameter("token", inputToken);
        uriBuilder.appendQueryParameter("user_id", inputUserId);

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        try {
            // Only IOException is caught for this GET; the null and parse checks below match
            // getFullProfile.
            response = getUrl(httpquery_string, false);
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
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }



    /**
     * Reads one page of the user's bookings; page is passed through as given, e.g. "2" becomes
     * page=2 after the credential fields.
     */
    public  JSONObject getReservations(String inputUserId, String inputToken,String status, String page) {
        String httpquery_string = getBaseUrl() + "rollins/services/v1/users/" + inputUserId + "/bookings";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                .appendQueryParameter(PARAM_FIELD_PAGE, page)
                ;

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        try {
            // A thrown IOException leaves response null, which the check below reports as a null
            // result.
            response = getUrl(httpquery_string, false);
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
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }

    /**
     * Fetches one booking by id; the id forms the last path segment, e.g. reservation 15 gives
     * base + rollins/services/v1/bookings/15, and the user id travels only in the query.
     */
    public  JSONObject getReservation(String inputUserId, String inputToken,String reservationId) {
        String httpquery_string = getBaseUrl() + "rollins/services/v1/bookings/" + reservationId;

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId);

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        try {
            // Same handling as getReservations: an IOException or a reply that is not a JSON
            // object ends in null.
            response = getUrl(httpquery_string, false);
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
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }


    /**
     * Reads the user's credit total from a path under reed/services/v1, with the user id in both
     * the path and the query string.
     */
    public  JSONObject getCredits(String inputUserId, String inputToken) {
        String httpquery_string = getBaseUrl() + "reed/services/v1/users/" + inputUserId + "/credits/total";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("token", inputToken)
                .appendQueryParameter("user_id", inputUserId)
                ;

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        try {
            response = getUrl(httpquery_string, false);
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
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return jsonobject;
    }


    /**
     * Links Instagram and Snapchat ids to the user by POST to users/{id}/add_social_networks_user;
     * the ids go in the body together with the key, token and user id.
     */
    public JSONObject addNetworks(String inputUserId, String inputToken,String instagram, String snapchat) {
        String httpquery_string = getBaseUrl() + "users/" + inputUserId + "/add_social_networks_user";

        // add the fields
        Uri.Builder uriBuilder = Uri.parse(httpquery_string).buildUpon();
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("token", inputToken));
        nvp.add(new BasicNameValuePair("user_id", inputUserId));
        nvp.add(new BasicNameValuePair("instagram_id", instagram));
        nvp.add(new BasicNameValuePair("snapchat_id", snapchat));

        // build that query
        httpquery_string = uriBuilder.build().toString();

        String response = null;
        Log.i(TAG,"Add Networks request started");
        // Broad catch as in addCard: any exception leaves response null, and the finally log marks
        // the end of the attempt whether it failed or not.
        try {
            response = postUrl(httpquery_string, nvp, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        } finally {
            Log.i(TAG,"Add Networks request finished");
        }
        JSONObject jsonobject = null;
        try {
            // Same null-or-object parse as addCard; a reply that is not a JSON object yields null.
            jsonobject = (response == null) ? null : (JSONObject) new JSONTokener(response).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }

        return jsonobject;
    }
}
