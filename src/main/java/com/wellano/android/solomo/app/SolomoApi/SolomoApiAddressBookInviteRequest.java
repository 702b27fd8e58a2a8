package com.wellano.android.solomo.app.SolomoApi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Invites an address book contact to the app (POST ab_contact_invite). The caller's map holds
 * other_name, other_email, user_id, token, chat_user_id and chat_user_type; the reply carries
 * "result" "OK" on success.
 */
public class SolomoApiAddressBookInviteRequest extends SolomoApiBaseRequest {
    private static final String TAG = "AddressBookInvite";

    /**
     * Entries with a null value are left out, since a null value would stop the whole request.
     * Returns null on a network failure or a body that is not a JSON object.
     */
    public JSONObject execute(HashMap<String, String> params) {
        String url = getBaseUrl() + "ab_contact_invite";
        String result = null;

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        // The fixed api key, version and format go first. A caller entry with the same key is
        // added as a second pair, not a replacement.
        nvp.add(new BasicNameValuePair(PARAM_FIELD_API_KEY, miApiKey));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_APP_VERSION, currentAppVersion));
        nvp.add(new BasicNameValuePair(PARAM_FIELD_FORMAT, PARAM_VALUE_FORMAT));
        // HashMap order is unspecified, so the caller's pairs may be posted in a different order
        // from one call to the next.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }

        try {
            result = postUrl(url, nvp, false);
        } catch (IOException ioe) {
            Log.i(TAG, "exception " + ioe);
        }

        // An IOException leaves result null and ends the call here.
        if (result == null) {
            Log.i(TAG, "null result from query");
            return null;
        }

        JSONObject object = null;
        try {
            // The cast rejects an array or primitive reply. The catch turns that, or a syntax
            // error, into a null return.
            object = (JSONObject) new JSONTokener(result).nextValue();
        } catch (Exception je) {
            Log.i(TAG, "exception is " + je.toString());
        }
        return object;
    }
}
