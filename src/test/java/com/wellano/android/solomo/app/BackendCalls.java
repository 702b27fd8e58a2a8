package com.wellano.android.solomo.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Test setup and checks over HTTP against the backend stand-in (the data a test starts from, and
 * what the backend stored), and a signed-in session stored the way the app's sign-in stores it.
 */
final class BackendCalls {

    private BackendCalls() {
    }

    /** Signs up a new user (users/new) and stores the session as the app's sign-in does. */
    static JSONObject signUpNewUser() throws Exception {
        String unique = UUID.randomUUID().toString().substring(0, 8);
        JSONObject reply = call("POST", "users/new", "name", "Prueba " + unique,
                "email", unique + "@example.com", "password", "clave" + unique,
                "phone_number", "55" + Math.abs(unique.hashCode() % 100000000L), "bio", "");
        return signIn(reply);
    }

    /** Signs in with email and password (signin) and stores the session. */
    static JSONObject signInAs(String email, String password) throws Exception {
        return signIn(call("POST", "signin", "session[email]", email, "session[password]", password));
    }

    private static JSONObject signIn(JSONObject reply) {
        // Any reply whose result is not OK (in any case) counts as a failed sign-in, and nothing
        // is stored.
        if (!"OK".equalsIgnoreCase(reply.optString("result"))) {
            throw new IllegalStateException("sign-in failed: " + reply);
        }
        // Preferences are cleared first, so no value from an earlier session stays beside the new
        // one.
        prefs().edit().clear().commit();
        if (!new SolomoSessionInfo().save(Host.app(), reply)) {
            throw new IllegalStateException("session not saved: " + reply);
        }
        return reply;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    static String userId() {
        return prefs().getString("id", null);
    }

    static String token() {
        return prefs().getString("remember_token", null);
    }

    /** Calls an /api/v4/ path; params are name, value pairs. */
    static JSONObject call(String method, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // A trailing name with no value is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        String base = Host.app().getString(R.string.mi_api_url);
        String url = base + path;
        // Only GET puts the params in the query string; every other method sends them as a form
        // body.
        boolean body = !"GET".equals(method);
        if (!body && form.length() > 0) {
            // Adds them with & when the path already has a query.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The loop ends at -1, the end of the stream. A blocking read into a non-empty buffer
        // never returns 0.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Calls a path with the signed-in user's token and id added. */
    static JSONObject callAsUser(String method, String path, String... params) throws Exception {
        // token and user_id go after the caller's params. If the caller passes either name too,
        // both copies are sent.
        String[] all = new String[params.length + 4];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = "token";
        // A user must be signed in first: a null token or id makes URLEncoder throw.
        all[params.length + 1] = token();
        all[params.length + 2] = "user_id";
        all[params.length + 3] = userId();
        return call(method, path, all);
    }

    /** The signed-in user's booking as the backend holds it. */
    static JSONObject booking(String bookingId) throws Exception {
        return callAsUser("GET", "rollins/services/v1/bookings/" + bookingId).getJSONObject("object");
    }

    static Uri apiUri() {
        return Uri.parse(Host.app().getString(R.string.mi_api_url));
    }
}
