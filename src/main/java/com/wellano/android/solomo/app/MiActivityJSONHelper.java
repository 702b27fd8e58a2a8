/*
 * Picks an image URL or profile string for an activity record according to its type, reading
 * either the activity's extra JSON or its user profile.
 */
package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelActivity;

import org.json.JSONObject;

public class MiActivityJSONHelper {

    /**
     * Returns null for a null activity, an unlisted type, an empty profile or any exception;
     * exceptions are also printed and reported.
     */
    public String extractPhoto(Context inputContext, ModelActivity inputMiActivity) {

        String returnValue = null;

        try {

            if (inputMiActivity != null) {
                JSONObject mJSONExtra = inputMiActivity.getExtra();

                switch (inputMiActivity.getType()) {
                    case ModelActivity.ACTIVITY_TYPE_PHOTO:
                        final String JSON_FIELD_LARGE_IMG = "largeImageURL";

                        // This check only logs when the key is absent; getString below then throws
                        // JSONException, which the catch turns into a null result plus a report.
                        if (!mJSONExtra.has(JSON_FIELD_LARGE_IMG)) {
                            Log.i("temp", "stop here");
                        }

                        returnValue = mJSONExtra.getString(JSON_FIELD_LARGE_IMG);
                        break;
                    case ModelActivity.ACTIVITY_TYPE_MAP:
                    case ModelActivity.ACTIVITY_TYPE_REVIEW:
                        // Map and review share this branch; a null or empty profile leaves the
                        // result null.
                        if (inputMiActivity.getUserProfile() != null && inputMiActivity.getUserProfile().length() > 0)
                            returnValue = inputMiActivity.getUserProfile();
                        else
                            Log.i("Test", "stop here");
                        break;
                    case ModelActivity.ACTIVITY_TYPE_BUSINESS:
                        if (inputMiActivity.getUserProfile() != null && inputMiActivity.getUserProfile().length() > 0)
                            returnValue = inputMiActivity.getUserProfile();
                        break;
                    case ModelActivity.ACTIVITY_TYPE_DEAL:
                        // Prefers featured_photo and falls back to img_url; if neither key exists,
                        // getString throws and the method returns null.
                        if (mJSONExtra.has("featured_photo"))
                            returnValue = mJSONExtra.getString("featured_photo");
                        else
                            returnValue = mJSONExtra.getString("img_url");
                        break;
                    case ModelActivity.ACTIVITY_TYPE_EVENT:
                        // Same fallback shape: photo first, then photo_url.
                        if (mJSONExtra.has("photo"))
                            returnValue = mJSONExtra.getString("photo");
                        else
                            returnValue = mJSONExtra.getString("photo_url");
                        break;
                    case ModelActivity.ACTIVITY_TYPE_BLOG:
                        returnValue = mJSONExtra.getString("photo");
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionReportingService.startActionReport(inputContext.getApplicationContext(), this.getClass().toString(), true);
        }

        return returnValue;
    }
}
