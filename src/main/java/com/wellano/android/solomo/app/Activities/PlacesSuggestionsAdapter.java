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
 * Rows of cached city names (the "autocomplete_locations" preference) that the search list shows
 * while the location box has the focus. The name is in R.id.label_suggestion, where the list's
 * click handler reads it back to look up the city's coordinates; getFilter() narrows the rows to
 * the names with a word starting with the typed text.
 */
public class PlacesSuggestionsAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    /**
     * Blank names are left out; the caller's list is not changed.
     */
    public PlacesSuggestionsAdapter(Context context, ArrayList<String> places) {
        super(context, 0, withoutBlanks(places));
        mInflater = LayoutInflater.from(context);
    }

    private static ArrayList<String> withoutBlanks(ArrayList<String> input) {
        ArrayList<String> output = new ArrayList<String>();
        if (input != null) {
            for (String item : input) {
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
            convertView = mInflater.inflate(R.layout.list_item_suggestion, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.label_suggestion);
        label.setText(getItem(position));
        return convertView;
    }
}
