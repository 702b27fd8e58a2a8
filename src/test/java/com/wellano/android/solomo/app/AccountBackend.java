package com.wellano.android.solomo.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Reads what the backend stand-in stored, over HTTP as the app does. */
final class AccountBackend {
    private AccountBackend() {
    }

    /** GET {mi_api_url}{path} and the reply as JSON. */
    static JSONObject get(String path) throws Exception {
        return read(new URL(Host.app().getString(R.string.mi_api_url) + path));
    }

    /** Has the backend tell this app version to log out and upgrade (or not). */
    static void blockVersion(String version, boolean blocked) throws Exception {
        URL api = new URL(Host.app().getString(R.string.mi_api_url));
        // An absolute path resolved against the URL keeps only scheme, host and port, so any path
        // in mi_api_url is dropped here.
        read(new URL(api, "/__backend/blocked_versions?version=" + URLEncoder.encode(version, "UTF-8")
                + "&blocked=" + blocked));
    }

    private static JSONObject read(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getInputStream throws on an HTTP error status, so such a reply never reaches the JSON
        // parse.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // InputStream.transferTo needs Java 9 or later on the test JVM.
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /** The user as users/show answers it (any viewer). */
    static JSONObject user(String id) throws Exception {
        // The id is encoded because it goes into the query string.
        return get("users/show?other_user_id=" + URLEncoder.encode(id, "UTF-8"));
    }
}
