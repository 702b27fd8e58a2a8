/*
 * Hosts a CuratedListDetailsFragment for one curated list passed in as a JSON string extra.
 * onCreate reads the string and titles the activity from its "name" field, createFragment hands
 * the same string to the fragment, and startMap forwards it to CuratedListMapActivity.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CuratedListDetailsActivity extends SingleFragmentActivity {

    private String listObject;

    @Override
    protected Fragment createFragment() {

        Bundle args = new Bundle();
        args.putSerializable(
                CuratedListDetailsFragment.EXTRA_LIST,
                listObject);

        CuratedListDetailsFragment fragment = new CuratedListDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        listObject = (String) getIntent().getSerializableExtra(
                CuratedListDetailsFragment.EXTRA_LIST);

        // A missing extra finishes the activity; invalid JSON or a missing name only prints the
        // stack trace and leaves the default title.
        if (listObject == null) {
            finish();
        } else {
            try {
                JSONObject list = new JSONObject(listObject);

                String name = list.getString("name");

                setTitle(name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        super.onCreate(savedInstanceState);
    }

    public void startMap () {
        Intent i = new Intent(this, CuratedListMapActivity.class);

        i.putExtra(CuratedListDetailsFragment.EXTRA_LIST, listObject);

        startActivity(i);
    }

}
