package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts an EventDetailFragment. The event comes either as a JSON payload (the "event_slug"
 * extra, as the feed and business screens pass it) or as an id to fetch ("eventId" extra).
 */
public class EventDetailActivity extends SingleFragmentActivity {

    public final static String EVENT_SLUG_KEY = "EventDetailActivity.event_slug";
    public final static String EVENT_ID = "EventDetailActivity.eventId";

    /**
     * Request code EventDetailFragment uses when it asks for the phone permission.
     */
    private final static int REQUEST_CALL_PHONE = 200;

    /**
     * Weak, so this reference alone does not keep the fragment alive; the permission result
     * reaches the fragment through it.
     */
    WeakReference<EventDetailFragment> mWeakReference;

    @Override
    protected Fragment createFragment() {
        // Both values are handed over here, before the fragment's onCreate, which decides between
        // rendering the slug and fetching by id.
        EventDetailFragment fragment = new EventDetailFragment();
        mWeakReference = new WeakReference<>(fragment);

        Intent intent = getIntent();
        String slugEvent = intent.getStringExtra(EVENT_SLUG_KEY);
        String eventId = intent.getStringExtra(EVENT_ID);

        // An absent slug leaves the fragment without one, and an absent id likewise; both extras
        // may be set together.
        if (slugEvent != null) {
            try {
                // A payload wrapped in an "event" object is unwrapped; anything else is passed on
                // as it is.
                JSONObject objAux = new JSONObject(slugEvent);
                if (objAux.has("event")) {
                    slugEvent = objAux.getJSONObject("event").toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set even when parsing failed, in which case the raw extra goes to the fragment
            // unchanged.
            fragment.setEventSlug(slugEvent);
        }
        if (eventId != null) {
            fragment.setEventId(eventId);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
    }

    /**
     * The fragment asks for the phone permission through this activity; a grant places the call
     * with the number it saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, places no call. A null
        // reference means createFragment never ran.
        if (requestCode == REQUEST_CALL_PHONE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mWeakReference != null && mWeakReference.get() != null) {
            // Only the first result is read.
            mWeakReference.get().makeCall();
        }
    }
}
