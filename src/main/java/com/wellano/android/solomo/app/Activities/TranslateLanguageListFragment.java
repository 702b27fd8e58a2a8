/*
 * onCreate reads which side of the pair to edit, loads the name-to-code map from
 * GoogleTranslateHelper and lists its names in sorted order. onActivityCreated, once the list view
 * exists, checks the language stored now. A tap writes both preferences for that side and finishes
 * the activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellano.android.solomo.app.GoogleTranslateHelper;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The languages GoogleTranslateHelper knows, by name in alphabetical order. A tap stores the
 * name and code as the source or target language (argument "source_language") and closes the
 * screen with RESULT_OK.
 */
public class TranslateLanguageListFragment extends BaseListFragment {

    /**
     * True for the source language; also true when there are no arguments or the flag is absent.
     */
    private boolean mSourceLanguage;
    /**
     * Maps language name to two-letter code; because names are the keys, each shown name is
     * unique.
     */
    private HashMap<String, String> mLanguages;
    /**
     * The sorted keys of mLanguages. List positions index into this list, so it must stay in step
     * with the adapter's data.
     */
    private ArrayList<String> mNames;

    public TranslateLanguageListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSourceLanguage = getArguments() == null
                || getArguments().getBoolean(TranslateLanguageListActivity.EXTRA_SOURCE_LANGUAGE, true);

        mLanguages = GoogleTranslateHelper.getLanguages(getActivity());
        mNames = new ArrayList<>(mLanguages.keySet());
        // Uses natural String order, which is case-sensitive: names with uppercase initials sort
        // before those with lowercase initials.
        Collections.sort(mNames);

        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, mNames));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The language stored now is shown checked.
        String current = mSourceLanguage
                ? GoogleTranslateHelper.getCurrentSourceLanguageName(getActivity())
                : GoogleTranslateHelper.getCurrentTargetLanguageName(getActivity());
        // Set here rather than in onCreate because the list view exists only after the view is
        // created.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A stored name that is not in the list gives -1, and nothing is checked.
        int position = mNames.indexOf(current);
        if (position >= 0) {
            getListView().setItemChecked(position, true);
            getListView().setSelection(position);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String name = mNames.get(position);
        // Looked up by the tapped row's name, so the code always belongs to that row.
        String code = mLanguages.get(name);

        // Name and code are stored together, as GoogleTranslateHelper reads them.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                .putString(mSourceLanguage ? SolomoSessionInfo.SESSION_KEY_SOURCE_LANGUAGE_NAME
                        : SolomoSessionInfo.SESSION_KEY_TARGET_LANGUAGE_NAME, name)
                .putString(mSourceLanguage ? SolomoSessionInfo.SESSION_KEY_SOURCE_LANGUAGE_TWO_LETTER_CODE
                        : SolomoSessionInfo.SESSION_KEY_TARGET_LANGUAGE_TWO_LETTER_CODE, code)
                .commit();

        // commit, unlike apply, writes synchronously, so preferences read after this result
        // already hold the new values.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
