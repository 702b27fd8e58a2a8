/*
 * Fragment that only inflates the fragment_curated_list_map layout into its container and returns
 * it, with no arguments, state or logic of its own.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class CuratedListMapActivityFragment extends Fragment {

    public CuratedListMapActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_curated_list_map, container, false);
    }
}
