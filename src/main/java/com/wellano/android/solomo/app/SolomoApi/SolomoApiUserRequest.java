/*
 * Sends profile updates for one user to the users/update endpoint as form POSTs and returns the
 * reply as JSON. Three overloads differ only in which fields they send: a full profile, the phone
 * alone, or bio and phone with two email settings. Each builds the same credential fields first,
 * posts them through postUrl from the base class, and turns a missing or unparsable reply into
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

public class SolomoApiUserRequest extends SolomoApiBaseRequest {
    private static final String TAG = "SolomoApiUserRequest";

    // various params
    private static final String PARAM_FIELD_PHONE = "phone";

    /**
     * Sends bio, phone, name, birthdate and the Instagram and Snapchat ids together with the
     * credential fields in one POST.
     */
    public JSONObject executeUpdate(String userid, String token,
                                    String bio, String phone, String name, String birthdate,
                                    String instagram, String snapchat) {

        // params
        String PARAM_FIELD_BIO = "bio";
        String PARAM_FIELD_USERNAME = "username";
        String PARAM_FIELD_NAME = "name";
        String PARAM_FIELD_BIRTH = "birthdate";
        String PARAM_FIELD_INSTAGRAM = "instagram_id";
        String PARAM_FIELD_SNAPCHAT = "snapchat_id";

        String httpquery_string = getBaseUrl() + "users/update";
        String response = null;

        // param list
        Uri.Builder thebuilder = Uri.parse(httpquery_string).buildUpon();

        // build the post query
        httpquery_string = thebuilder.build().toString();
        // The URL carries no query string; the key, version, token and every profile field travel
        // in the POST body built next.
        ArrayList<NameValuePair> nvp;

        nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", token));
        nvp.add(new BasicNameValuePair("user_id", userid));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_BIO, bio));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_PHONE, phone));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_USERNAME, name));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_BIRTH, birthdate));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_INSTAGRAM, instagram));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_SNAPCHAT, snapchat));
        // The name argument is added a second time here, so the body carries the same value under
        // both username and name.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_NAME, name));

        try {
            // An IOException is logged and leaves response null, which the check below turns into
            // a null result.
            response = postUrl(httpquery_string, nvp, false);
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
                // A body that is valid JSON but not an object, such as an array, fails this cast
                // and is caught, so the caller gets null.
                jsonobject = (JSONObject) tokener.nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je);
            }
        }
        return jsonobject;
    }

    /**
     * Sends only the phone beside the credential fields, leaving every other profile key out of
     * the body.
     */
    public JSONObject executeUpdate(String userid, String token,
                                    String phone) {

        String httpquery_string = getBaseUrl() + "users/update";
        String response = null;

        // param list
        Uri.Builder thebuilder = Uri.parse(httpquery_string).buildUpon();

        // build the post query
        httpquery_string = thebuilder.build().toString();
        ArrayList<NameValuePair> nvp;

        nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", token));
        nvp.add(new BasicNameValuePair("user_id", userid));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_PHONE, phone));

        try {
            response = postUrl(httpquery_string, nvp, false);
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
                Log.i(TAG, "exception is " + je);
            }
        }
        return jsonobject;
    }

    /**
     * Sends bio, phone and the two email settings; the setting values are passed through as given,
     * with no check on their contents.
     */
    public JSONObject executeUpdate(String userid, String token,
                                    String bio, String phone, String commentEmailSetting, String likeEmailSetting) {

        // params
        String PARAM_FIELD_BIO = "bio";

        String httpquery_string = getBaseUrl() + "users/update";
        String response = null;

        // param list
        Uri.Builder thebuilder = Uri.parse(httpquery_string).buildUpon();

        // build the post query
        httpquery_string = thebuilder.build().toString();
        ArrayList<NameValuePair> nvp;

        nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        nvp.add(new BasicNameValuePair("token", token));
        nvp.add(new BasicNameValuePair("user_id", userid));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_BIO, bio));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_PHONE, phone));
        nvp.add(new BasicNameValuePair("comment_email_setting", commentEmailSetting));
        nvp.add(new BasicNameValuePair("like_email_setting", likeEmailSetting));

        try {
            // Same failure handling as the other overloads: a thrown IOException or a null body
            // gives a null result.
            response = postUrl(httpquery_string, nvp, false);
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
                Log.i(TAG, "exception is " + je);
            }
        }
        return jsonobject;
    }
}
