package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

/**
 * Rows of suggestions that the search list shows under a box with the focus (SearchSuggestionsAdapter,
 * PlacesSuggestionsAdapter). The text is in R.id.label_suggestion, where the list's click handler reads it
 * back; getFilter() narrows the rows to the texts with a word starting with the typed text.
 */
abstract class SuggestionsAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    /**
     * Blank texts (an empty last search) are left out; the caller's list is not changed.
     */
    SuggestionsAdapter(Context context, ArrayList<String> suggestions) {
        // Resource 0 because getView inflates its own row layout.
        super(context, 0, withoutBlanks(suggestions));
        mInflater = LayoutInflater.from(context);
    }

    private static ArrayList<String> withoutBlanks(ArrayList<String> input) {
        ArrayList<String> output = new ArrayList<String>();
        if (input != null) {
            for (String item : input) {
                // Null and whitespace-only texts are dropped; kept texts are not trimmed.
                if (item != null && item.trim().length() > 0) {
                    output.add(item);
                }
            }
        }
        return output;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are; only the label text changes.
            convertView = mInflater.inflate(R.layout.list_item_suggestion, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.label_suggestion);
        label.setText(getItem(position));
        return convertView;
    }
}
