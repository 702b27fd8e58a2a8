/*
 * Lets tests act on the backend directly over HTTP, as earlier use of the app would have. Requests
 * go to the API address in the app's own string resource. Form calls and JSON parsing underlie the
 * account helpers. The upload helper builds its multipart body by hand and authenticates with the
 * remember_token kept in the app's default preferences, so a session must be stored first (signUp
 * does this).
 */
package com.wellano.android.solomo.app;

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

/** Test-side calls to the backend stand-in over HTTP, as a person's earlier steps would have made them. */
final class UserContentBackend {
    private UserContentBackend() {
    }

    /**
     * The base comes from the app's string resource, so tests reach whatever address that build is
     * configured for; paths are appended to it as they are.
     */
    static String apiUrl() {
        return Host.app().getString(R.string.mi_api_url);
    }

    /** GET or POST (form) to an api path; the reply as text. */
    static String call(String method, String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key. For ("name","A b","email","x@y") the form is name=A+b&email=x%40y.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // A path that starts with "http" is used as the whole URL; anything else is appended to
        // apiUrl().
        String url = path.startsWith("http") ? path : apiUrl() + path;
        // GET carries the form in the query string, joined with "&" if the URL already has a "?".
        // Only GET and POST send the form; any other method drops it.
        if (method.equals("GET") && form.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // For an HTTP error status, getInputStream throws IOException, so a failed call surfaces
        // as an exception, not as reply text.
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    static JSONObject json(String method, String path, String... keyValues) throws Exception {
        return new JSONObject(call(method, path, keyValues));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Creates a new account with a unique email (someone else's, not signed in on this device); its session. */
    static JSONObject newAccount(String name) throws Exception {
        // nanoTime makes each email distinct within a run, so repeated calls never reuse the same
        // address; every account gets the same password.
        String email = "t5." + System.nanoTime() + "@example.com";
        return json("POST", "users/new", "name", name, "email", email, "password", "secret123", "phone_number", "");
    }

    /** Creates a new account and stores its session as the app does after sign-in. */
    static JSONObject signUp(String name) throws Exception {
        JSONObject session = newAccount(name);
        // The reply is saved through the app's own session class, so later app code sees this
        // account as signed in.
        new SolomoSessionInfo().save(Host.app(), session);
        return session;
    }

    /** Uploads a picture as the signed-in user (photos/upload, multipart), as an earlier session of the app did; its id. */
    static String uploadPhoto(java.io.File picture, String businessId) throws Exception {
        // A boundary built from nanoTime is fresh for each upload.
        String boundary = "t5" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl() + "photos/upload?format=json").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The token is read from the preferences at call time, so a session must already be stored
        // (for example, by signUp).
        String[][] fields = {{"photo[token]", token()}, {"photo[input_type]", "b"},
                {"photo[associated_business_id]", businessId}, {"photo[uuid]", java.util.UUID.randomUUID().toString()}};
        for (String[] field : fields) {
            // Each text part is written as the boundary line, its Content-Disposition header, a
            // blank line, the value and a closing CRLF.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
                    + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part is always labelled image/jpeg, whatever the picture's real format.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo[image]\"; filename=\""
                + picture.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(java.nio.file.Files.readAllBytes(picture.toPath()));
        // The final boundary ends with "--", which closes the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        OutputStream out = connection.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        // getString throws JSONException when the reply has no photo_id field.
        return new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8)).getString("photo_id");
    }

    static String token() {
        // Returns null when no remember_token has been stored.
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("remember_token", null);
    }
}
