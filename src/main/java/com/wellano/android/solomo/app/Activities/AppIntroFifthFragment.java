/*
 * Supplies the layout for the fifth introduction slide in AppIntroMainActivity.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.R;

public class AppIntroFifthFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.intro_fifth_fragment, container, false);
    }
}
