/*
 * Lets the user write a free-text review and hands it to the hosting ExperienceReviewActivity when
 * the continue button is pressed. setLiked switches the prompt between asking what was liked most
 * and asking what could be improved.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;

public class ExperienceReviewFragment extends BaseFragment{

    private TextView textTitle;
    private EditText editReview;

    public ExperienceReviewFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.experience_review_fragment, container, false);

        textTitle = (TextView) v.findViewById(R.id.title_review);
        editReview = (EditText) v.findViewById(R.id.edit_review);

        // The cast requires the host to be an ExperienceReviewActivity; the text is passed on
        // exactly as typed, including when it is empty.
        v.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExperienceReviewActivity)getActivity()).setReview(editReview.getText().toString());
            }
        });

        return v;
    }

    /**
     * Must be called after onCreateView, because textTitle is assigned only there.
     */
    public void setLiked(boolean liked) {
        if (liked) {
            textTitle.setText("¿Qué fué lo que mas te gustó?");
        } else {
            textTitle.setText("¿Qué podría mejorar?");
        }
    }
}
