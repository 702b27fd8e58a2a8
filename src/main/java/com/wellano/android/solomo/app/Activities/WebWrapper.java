package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class WebWrapper {

    /**
     * View an HTTP or HTTPS URL.
     * @param inputActivity The activity context.
     * @param inputUrl The URL string; "http://" is prepended if no scheme is given.
     * @param inputTitle The title for the web activity.
     */
    public void viewUrl(Activity inputActivity,
                        String  inputUrl,
                        String  inputTitle) {
        String urlString = inputUrl;
        if (!urlString.startsWith("http://") &&
                !urlString.startsWith("https://")) {
            // default to HTTP
            urlString = "http://" + urlString;
        }
        // Only API 19 exactly uses the external browser; all other versions use the in-app
        // activity.
        if (Build.VERSION.SDK_INT == 19) {
            // on KitKat open the URL in the external browser instead of the in-app web view
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(urlString));
            inputActivity.startActivity(browserIntent);
        }
        else {
            // launch SimpleWebActivity
            Intent intent = new Intent(inputActivity, SimpleWebActivity.class);
            intent.putExtra("SimpleWebActivity.url", urlString);
            intent.putExtra("SimpleWebActivity.title", inputTitle);
            // Request code 0 is fixed; results are not told apart from other requests.
            inputActivity.startActivityForResult(intent, 0);
        }
    }
}
