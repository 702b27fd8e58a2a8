package com.wellano.android.solomo.app.SolomoApi;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Google translation through the app's backend, which holds the translation key: translate a
 * text, list the languages, detect a text's language. Each call returns the parsed reply object,
 * or null when the request fails or the reply is not a JSON object.
 */
public class GoogleApiTranslate extends SolomoApiBaseRequest {
    private static final String TAG = "GoogleApiTranslate";

    private static final String PARAM_FIELD_TEXT = "q";
    private static final String PARAM_FIELD_SOURCE = "source";
    private static final String PARAM_FIELD_TARGET = "target";

    public GoogleApiTranslate() {
    }

    /**
     * Reply: {"translation": text, "source": code, "target": code}, or {"error": ...}. A null
     * source asks the backend to detect it. Null user id or token are left out (signed out).
     */
    public JSONObject executeTranslate(String inputUserId, String inputToken, String sourceLanguage,
                                       String targetLanguage, String inputText) {
        String url = getBaseUrl() + "translations/translate";

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        // The api key, version and format are sent as fixed text in every request of this class.
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        // A null value would make the form encoding throw, so absent values are not sent.
        if (inputToken != null) {
            nvp.add(new BasicNameValuePair("token", inputToken));
        }
        if (inputUserId != null) {
            nvp.add(new BasicNameValuePair("user_id", inputUserId));
        }
        if (sourceLanguage != null) {
            nvp.add(new BasicNameValuePair(PARAM_FIELD_SOURCE, sourceLanguage));
        }
        if (targetLanguage != null) {
            nvp.add(new BasicNameValuePair(PARAM_FIELD_TARGET, targetLanguage));
        }
        // q is always sent, and a null text goes out as an empty string.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TEXT, inputText == null ? "" : inputText));

        String result = null;
        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        // A failed request leaves result null, and parse returns null for it.
        return parse(result);
    }

    /**
     * Reply: {"languages": [{"language": code, "name": name}, ...]}.
     */
    public JSONObject executeGetLanguages() {
        // Languages sends no user fields. Uri.Builder percent-encodes the query values.
        String url = Uri.parse(getBaseUrl() + "translations/languages").buildUpon()
                .appendQueryParameter("apikey", "YOUR_API_KEY")
                .appendQueryParameter("ver", "a.0.9.8.08.20.2016")
                .appendQueryParameter("format", "json")
                .build()
                .toString();

        String result = null;
        try {
            result = getUrl(url, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        return parse(result);
    }

    /**
     * Reply: {"language": code}.
     */
    public JSONObject executeDetect(String inputText) {
        String url = getBaseUrl() + "translations/detect";

        // Posted, not put in the query: a URL containing "https" anywhere is opened as HTTPS.
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("apikey", "YOUR_API_KEY"));
        nvp.add(new BasicNameValuePair("ver", "a.0.9.8.08.20.2016"));
        nvp.add(new BasicNameValuePair("format", "json"));
        // A null text is sent as an empty q, as in executeTranslate.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_TEXT, inputText == null ? "" : inputText));

        String result = null;
        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }
        return parse(result);
    }

    /**
     * Shared by all three calls: a null input gives null, and so does any reply that is not a JSON
     * object.
     */
    private JSONObject parse(String result) {
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }
        try {
            // The cast rejects arrays and primitives, and the catch turns that into null.
            return (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
            return null;
        }
    }
}
