/*
 * Shows one image as a page of the experience pager: newInstance stores the image URL in the
 * fragment arguments, and onCreateView reads it back and has the shared ImageLoader load it into
 * the layout's image view.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.R;

/**
 * One photo page of the experience detail pager.
 */
public class ExperiencePhotoFragment extends Fragment {
    private static final String ARG_URL = "ExperiencePhotoFragment.url";

    public static ExperiencePhotoFragment newInstance(String url) {
        ExperiencePhotoFragment fragment = new ExperiencePhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_experience_photo, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.experience_photo);
        // The URL comes from the arguments, which the system keeps when it recreates the fragment,
        // so only instances built by newInstance have the value read here.
        ImageLoader.getInstance().displayImage(getArguments().getString(ARG_URL), imageView);
        return v;
    }
}
