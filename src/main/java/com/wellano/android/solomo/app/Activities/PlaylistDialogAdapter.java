package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rows of the "add to list" dialog: one per favourite list (its "name"), then one more row that
 * creates a new list. The extra row's position equals the number of lists.
 */
public class PlaylistDialogAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<JSONObject> mLists;

    public PlaylistDialogAdapter(Context context, ArrayList<JSONObject> lists) {
        mContext = context;
        // A null list becomes empty, which leaves only the new-list row, so the count is never
        // zero.
        mLists = lists != null ? lists : new ArrayList<JSONObject>();
    }

    @Override
    public int getCount() {
        // There is one extra row for creating a list. With 3 lists the count is 4, and position 3
        // is the new-list row.
        return mLists.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The new-list row has no item, so callers test for null or for position == number of
        // lists.
        return position < mLists.size() ? mLists.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        if (position < mLists.size()) {
            // A list without a name shows an empty row.
            textView.setText(mLists.get(position).optString("name", ""));
        } else {
            textView.setText(R.string.playlist_new_list);
        }
        return convertView;
    }
}
