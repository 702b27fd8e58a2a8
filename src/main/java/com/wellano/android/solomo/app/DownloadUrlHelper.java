package com.wellano.android.solomo.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL's body as text. Blocking: call it off the main thread.
 */
public class DownloadUrlHelper {

    /**
     * Returns the body read as UTF-8 with its line breaks kept. Throws on any network error or an
     * error status.
     */
    public String downloadUrl(String strUrl) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            // The body is decoded as UTF-8 whatever charset the response headers name.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings and each is put back as \n, so "a\r\nb" comes out as
                // "a\nb\n" with a trailing newline.
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } finally {
            // The stream and connection are released even when connecting or reading throws.
            if (inputStream != null) {
                inputStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
