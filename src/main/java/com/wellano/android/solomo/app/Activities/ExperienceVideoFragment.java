/*
 * Shows a play button for the experience's video. newInstance stores the video id in the fragment
 * arguments, and a click appends that id to a watch URL and hands it to whatever app handles
 * ACTION_VIEW.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellano.android.solomo.app.R;

/**
 * The video page of the experience detail pager: ModelExperience keeps the part of the video URL after
 * "v=", and the button opens that video.
 */
public class ExperienceVideoFragment extends Fragment {
    private static final String ARG_VIDEO_ID = "ExperienceVideoFragment.video_id";

    public static ExperienceVideoFragment newInstance(String videoId) {
        ExperienceVideoFragment fragment = new ExperienceVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_experience_video, container, false);
        Button playButton = (Button) v.findViewById(R.id.experience_video_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + getArguments().getString(ARG_VIDEO_ID))));
            }
        });
        return v;
    }
}
