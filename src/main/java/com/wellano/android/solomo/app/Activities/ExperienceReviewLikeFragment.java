/*
 * Asks whether the user liked an experience. newInstance stores the experience name in the
 * fragment arguments, and onCreateView shows it as a question title in the bundled lobster font.
 * The like and dislike images work as a two-way toggle: each tap swaps both icons so that only the
 * chosen one looks selected, then reports the choice to the host through setLiked.
 */
package com.wellano.android.solomo.app.Activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;

public class ExperienceReviewLikeFragment extends BaseFragment {


    private static final String KEY_NAME = "experience_name";

    private String mName;

    private ImageView imageLike;
    private ImageView imageDislike;

    public ExperienceReviewLikeFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores the name under KEY_NAME, so the name is kept with the arguments bundle
     * when the fragment is recreated.
     */
    public static ExperienceReviewLikeFragment newInstance(String experienceName) {
        ExperienceReviewLikeFragment fragment = new ExperienceReviewLikeFragment();
        Bundle args = new Bundle();
        args.putString(KEY_NAME, experienceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.experience_review_like_fragment, container, false);

        imageLike = (ImageView) v.findViewById(R.id.button_like);
        imageDislike = (ImageView) v.findViewById(R.id.button_dislike);

        if (getArguments() != null) {
            mName = getArguments().getString(KEY_NAME);
        }

        TextView textTitle = (TextView) v.findViewById(R.id.title_experiencia);
        textTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "lobster.otf"));
        // Without arguments, mName stays null, and string concatenation then shows "null?".
        textTitle.setText(mName + "?");

        imageLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageLike.setImageResource(R.drawable.icon_like_selected);
                imageDislike.setImageResource(R.drawable.icon_dislike);

                setLiked(true);
            }
        });

        imageDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageLike.setImageResource(R.drawable.icon_like);
                imageDislike.setImageResource(R.drawable.icon_dislike_selected);

                setLiked(false);
            }
        });
        return v;
    }

    /**
     * The choice is forwarded only when the host is an ExperienceReviewActivity; any other host
     * never receives it.
     */
    private void setLiked(boolean liked) {
        if (getActivity() instanceof ExperienceReviewActivity) {
            ((ExperienceReviewActivity)getActivity()).setLike(liked);
        }
    }
}
