/*
 * Signs a user in by one of three routes: email and password, a Facebook token, or a Digits token,
 * each posted to its own endpoint through the inherited postUrl. Every route sends the API key,
 * version and format, plus the device type, version and UUID read from the inherited getters. lat
 * and lng are added only when both are non-null. The reply is parsed into a JSONObject, and a
 * failed post, a null reply or a parse error is logged and gives null.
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

public class SolomoApiSessionLoginRequest extends SolomoApiBaseRequest {


    /**
     * Email and password go under session[...] keys, unlike the flat uid, token and email names
     * used by the Facebook and Digits routes.
     */
    private static final String PARAM_FIELD_EMAIL = "session[email]";
    private static final String PARAM_FIELD_PASSWORD = "session[password]";

    private static final String TAG = "SolomoLoginApiRequest";

    public JSONObject executeMi(String inputEmail, String inputPassword, String latitude, String longitude) {
        String url = getBaseUrl() + "signin";
        String result = null;
        // Device details are read before the list is built so that they travel in the same post as
        // the credentials.
        String deviceType = getDeviceType();
        String deviceVersion = getDeviceVersion();
        String deviceUUID = getDeviceUUID();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        params.add(new BasicNameValuePair(PARAM_FIELD_EMAIL, inputEmail));
        params.add(new BasicNameValuePair(PARAM_FIELD_PASSWORD, inputPassword));
        params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("device_type", deviceType));
        params.add(new BasicNameValuePair("device_version", deviceVersion));
        params.add(new BasicNameValuePair("device_uuid", deviceUUID));

        // Location is sent only when both coordinates are known
        if (latitude != null && longitude != null) {
            params.add(new BasicNameValuePair("lat", latitude));
            params.add(new BasicNameValuePair("lng", longitude));
        }

        // Parsing and rebuilding without adding anything leaves the signin URL as it was built.
        // The credentials stay out of the URL and go only in params.
        url = Uri.parse(url).buildUpon().build().toString();

        try {
            // Only IOException is caught on this route. The Facebook and Digits routes catch any
            // Exception, so only there do runtime failures in postUrl become a null return.
            result = postUrl(url, params, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                // A reply whose top-level JSON value is not an object fails the cast and is logged
                // like a parse error, so the caller gets null.
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return object;
    }

    /**
     * facebookToken is sent under the plain token key, the same name the other requests use for
     * the session token.
     */
    public JSONObject executeFacebook(String uid, String facebookToken, String expiresAt, String name,
                                      String image, String email, String lat, String lng) {
        String url = getBaseUrl() + "signin_facebook";
        String result = null;
        String deviceType = getDeviceType();
        String deviceVersion = getDeviceVersion();
        String deviceUUID = getDeviceUUID();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("image", image));
        params.add(new BasicNameValuePair("token", facebookToken));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("expires_at", expiresAt));
        params.add(new BasicNameValuePair("device_type", deviceType));
        params.add(new BasicNameValuePair("device_version", deviceVersion));
        params.add(new BasicNameValuePair("device_uuid", deviceUUID));

        // Location is sent only when both coordinates are known
        if (lat != null && lng != null) {
            params.add(new BasicNameValuePair("lat", lat));
            params.add(new BasicNameValuePair("lng", lng));
        }

        url = Uri.parse(url).buildUpon().build().toString();

        try {
            result = postUrl(url, params, false);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return object;
    }

    /**
     * Mirrors the Facebook route against signin_digits. userId is sent as uid, and the phone
     * number is posted under the password key.
     */
    public JSONObject executeDigits(String userId, String digitsToken, String expiresAt, String name,
                                      String image, String phone, String email, String lat, String lng) {
        String url = getBaseUrl() + "signin_digits";
        String result = null;
        String deviceType = getDeviceType();
        String deviceVersion = getDeviceVersion();
        String deviceUUID = getDeviceUUID();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        params.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("image", image));
        params.add(new BasicNameValuePair("token", digitsToken));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("password", phone));
        params.add(new BasicNameValuePair("expires_at", expiresAt));
        params.add(new BasicNameValuePair("device_type", deviceType));
        params.add(new BasicNameValuePair("device_version", deviceVersion));
        params.add(new BasicNameValuePair("device_uuid", deviceUUID));

        // Location is sent only when both coordinates are known
        if (lat != null && lng != null) {
            params.add(new BasicNameValuePair("lat", lat));
            params.add(new BasicNameValuePair("lng", lng));
        }

        url = Uri.parse(url).buildUpon().build().toString();
        // The full URL and, after the post, the raw reply are written to the log at info level, so
        // the response body appears in the device log.
        Log.i(TAG, "URL " + url);

        try {
            result = postUrl(url, params, false);
            Log.i(TAG, "Result " + result);
        } catch (Exception ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        JSONObject object = null;

        if (result == null) {
            Log.i(TAG, "null result from query");
        } else {
            try {
                object = (JSONObject) new JSONTokener(result).nextValue();
            } catch (Exception je) {
                Log.i(TAG, "exception is " + je.toString());
            }
        }
        return object;
    }
}
