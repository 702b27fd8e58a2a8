/*
 * Shows a dialog listing saved quick-reply texts and hands the tapped one to a callback.
 * onCreateDialog rebuilds the list from default preferences each time, through setAutoResponse,
 * which expects a JSON array of objects with a "text" field under PREFERENCE_SHORTCUT_KEY. The
 * caller must set the callback with setCallback before any item is tapped. Tapping an item does
 * not close the dialog; only the OK button does.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChatAutoresponderDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String PREFERENCE_SHORTCUT_KEY = "biz_shortcuts_placeholder";

    ArrayAdapter<String> adapter;
    private ArrayList<String> mAutoResponses;

    SelectedAutoresponderCallback mCallback;

    public interface SelectedAutoresponderCallback {
        void selectedResponse(String response);
    }

    public void setCallback(SelectedAutoresponderCallback inputCallback) {
        mCallback = inputCallback;
    }

    /**
     * Parsing stops at the first bad element but keeps the items read before it: if the third
     * element lacks "text", the first two still show. A null or empty preference gives an empty
     * list.
     */
    public void setAutoResponse() {
        String responses = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREFERENCE_SHORTCUT_KEY, null);
        mAutoResponses = new ArrayList<>();
        if (responses != null && responses.length() != 0) {
            try {
                JSONArray inputResponses = new JSONArray(responses);
                int length = inputResponses.length();
                for (int idx = 0; idx < length; idx++) {
                    String text = inputResponses.getJSONObject(idx).getString("text");
                    mAutoResponses.add(text);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check keeps a position past the end of the list from reaching get.
        if(position < mAutoResponses.size()) {
            String response = mAutoResponses.get(position);
            mCallback.selectedResponse(response);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setAutoResponse();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.autoresponder_selection_from_chat, null);
        Button OKButton = (Button) v.findViewById(R.id.OKButton);

        // Grab the reference to the listview
        ListView mListView = (ListView) v.findViewById(android.R.id.list);
        // Single choice mode keeps the tapped row marked while the dialog stays open.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mAutoResponses);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // Set the layout for the dialog
        builder.setView(v);

        final Dialog dialog = builder.create();

        // Create the button's listener
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
