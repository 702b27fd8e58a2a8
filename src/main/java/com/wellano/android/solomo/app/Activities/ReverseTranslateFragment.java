/*
 * Translates a given text back between the two languages stored by GoogleTranslateHelper, with
 * their roles swapped. The text arrives through setText, before or after the view exists. The
 * translate button sends it to TranslatorIntentService and posts EventTranslateStarted, and the
 * reply comes back as EventTranslationFinished, which fills the result view and shows a toast. The
 * language buttons open TranslateLanguageListActivity, and onResume relabels them when the user
 * comes back.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventTranslateStarted;
import com.wellano.android.solomo.app.Events.EventTranslationFinished;
import com.wellano.android.solomo.app.GoogleTranslateHelper;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.TranslatorIntentService;

import de.greenrobot.event.EventBus;

public class ReverseTranslateFragment extends BaseFragment {

    private Button mButtonSetSourceLanguage;
    private Button mButtonSetTargetLanguage;
    private Button mButtonTranslate;

    private TextView mSourceText;
    private TextView mTargetText;

    /**
     * The text to translate; the translate button sends this value, not what mSourceText currently
     * shows.
     */
    private String mInputText;

    public ReverseTranslateFragment () {

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.reverse_translate_fragment, container, false);

        // Language pair selector
        mButtonSetSourceLanguage = (Button) v.findViewById(R.id.setSourceLanguage);
        // This button edits the stored target language, so it sends false for "source_language",
        // which matches the swapped label set in onResume.
        mButtonSetSourceLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TranslateLanguageListActivity.class);
                i.putExtra("source_language", false);
                startActivityForResult(i, 0);
            }
        });

        mButtonSetTargetLanguage = (Button) v.findViewById(R.id.setTargetLanguage);
        mButtonSetTargetLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TranslateLanguageListActivity.class);
                // Mirror of the other button: it edits the stored source language.
                i.putExtra("source_language", true);
                startActivityForResult(i, 0);
            }
        });


        // Input text
        mSourceText = ((TextView) v.findViewById(R.id.sourceText));

        // Applies text that setText received before the view was created.
        if (mInputText != null) {
            mSourceText.setText(mInputText);
        }


        // Result text view
        mTargetText = (TextView) v.findViewById(R.id.targetText);
        mTargetText.setText(getActivity().getString(R.string.reverse_translate_hint));

        // Translate button
        mButtonTranslate = (Button) v.findViewById(R.id.translateInput);
        mButtonTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request goes from the stored target language to the stored source language;
                // if both codes are equal, nothing is sent and a centred toast is shown instead.
                if (!GoogleTranslateHelper.getCurrentSourceLanguageCode(getActivity()).equals(GoogleTranslateHelper.getCurrentTargetLanguageCode(getActivity()))) {

                    // Placeholder until the result event replaces it.
                    mTargetText.setText("...");

                    TranslatorIntentService.startActionTranslate(getActivity(),
                            mInputText,
                            GoogleTranslateHelper.getCurrentTargetLanguageCode(getActivity()),
                            GoogleTranslateHelper.getCurrentSourceLanguageCode(getActivity())
                    );

                    EventTranslateStarted eventTranslateStarted = new EventTranslateStarted();
                    // Announces the start on the bus, which ReverseTranslateActivity uses to show
                    // its progress indicator.
                    EventBus.getDefault().post(eventTranslateStarted);
                } else {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.source_and_destination_languages_must_be_different), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        return v;
    }

    /**
     * Can be called before or after onCreateView: the value is always stored, and it is shown at
     * once only when the view exists and the value is not null.
     */
    public void setText(String inputText) {
        this.mInputText = inputText;
        if (mSourceText != null && mInputText != null) {
            mSourceText.setText(mInputText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set button names
        mButtonSetSourceLanguage.setText(GoogleTranslateHelper.getCurrentTargetLanguageName(getActivity()));
        mButtonSetTargetLanguage.setText(GoogleTranslateHelper.getCurrentSourceLanguageName(getActivity()));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered for the fragment's whole lifetime, until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread (EventTranslationFinished eventTranslationFinished) {

        // The defaults describe the failure case; on success the result text is set and a shorter
        // confirmation toast replaces the error message.
        int stringId = R.string.translation_error;
        int duration = Toast.LENGTH_LONG;

        if (eventTranslationFinished.mFlagOK) {
            mTargetText.setText(eventTranslationFinished.mTranslation);
            stringId = R.string.translation_done;
            duration = Toast.LENGTH_SHORT;
        }
        Toast toast = Toast.makeText(getActivity(), getActivity().getString(stringId), duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
