package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the businesses of one curated list on a map. The list's JSON comes in the intent under
 * CuratedListDetailsFragment.EXTRA_LIST, as the details screen passes it, and goes on to
 * CuratedListMapFragment.
 */
public class CuratedListMapActivity extends SingleFragmentActivity {

    private String mListObject;

    @Override
    protected Fragment createFragment() {
        if (mListObject == null) {
            // This only happens while the activity is finishing for lack of the extra.
            return null;
        }
        Bundle args = new Bundle();
        args.putString(CuratedListDetailsFragment.EXTRA_LIST, mListObject);
        CuratedListMapFragment fragment = new CuratedListMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The extra is read before super.onCreate, which calls createFragment. Without it there is
     * nothing to show and the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mListObject = getIntent().getStringExtra(CuratedListDetailsFragment.EXTRA_LIST);
        if (mListObject == null) {
            finish();
        } else {
            try {
                // A list without a "name" keeps the default title.
                setTitle(new JSONObject(mListObject).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // super.onCreate is called even when finishing, since Android requires it.
        super.onCreate(savedInstanceState);
    }
}
