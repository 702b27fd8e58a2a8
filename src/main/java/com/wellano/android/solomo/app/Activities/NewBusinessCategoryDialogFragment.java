/*
 * A multi-choice dialog for picking business categories. Names come from a JSON array in default
 * shared preferences under solomo.new_business_categories, one per object with a name field.
 * Categories passed to newInstance start checked. OK collects the checked rows from the ListView,
 * dismisses the dialog and hands the names to the callback, so setCallback must run before OK is
 * pressed.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewBusinessCategoryDialogFragment extends DialogFragment {

    /**
     * Receives the checked category names in list order.
     */
    public interface SelectedCategoriesCallback {
        void setCategories(ArrayList<String> assignedCategories);
    }

    private ArrayAdapter<String> adapter;
    /**
     * Toggled on each row click to mirror the list's checks. The OK handler reads the ListView's
     * own checked positions instead.
     */
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();

    private static final String EXTRA_CATEGORIES = "selected";

    ArrayList<String> mSelectedCategories;
    SelectedCategoriesCallback mCallback;

    private ListView mListView;

    /**
     * The list goes into the fragment arguments, which are kept when the fragment is recreated. A
     * null list is allowed, and then no row starts checked.
     */
    public static NewBusinessCategoryDialogFragment newInstance(ArrayList<String> selectedCategories) {
        NewBusinessCategoryDialogFragment frag = new NewBusinessCategoryDialogFragment();

        // Supply the categories list upon creation, as a compliment to the callback function
        Bundle extras = new Bundle();

        extras.putStringArrayList(EXTRA_CATEGORIES, selectedCategories);
        frag.setArguments(extras);

        return frag;
    }

    public void setCallback(SelectedCategoriesCallback inputCallback) {
        mCallback = inputCallback;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayList<String> categories = new ArrayList<String>();

        // Inflate the XML layout we will use with the alert dialog
        View v = getActivity().getLayoutInflater().inflate(R.layout.new_business_category_dialog_fragment, null);

        Button OKButton = (Button) v.findViewById(R.id.categoryOKButton);
        mListView = (ListView) v.findViewById(android.R.id.list);

        // Fetch our category list from the shared prefs and inflate it to the list view
        String stringCategories =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("solomo.new_business_categories", null);

        // When the preference is missing, JSONArray(null) throws. The list then falls back to the
        // categories read so far, and the dialog still shows.
        try
        {
            JSONArray jsonCategories = new JSONArray(stringCategories);

            if (jsonCategories != null) {
                int length = jsonCategories.length();
                for (int idx = 0; idx < length; idx++) {
                    JSONObject categoryHash = jsonCategories.getJSONObject(idx);
                    // Objects without a name are skipped, so list positions refer to the filtered
                    // list rather than the JSON indexes.
                    if (categoryHash.has("name")) {
                        categories.add(categoryHash.getString("name"));
                    }
                }
            }

            adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_multiple_choice, categories);
            mListView.setAdapter(adapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // Fetch the current categories
            if (getArguments() != null) {
                mSelectedCategories = getArguments().getStringArrayList(EXTRA_CATEGORIES);

                if (mSelectedCategories != null) {

                    for (int i =0;i<categories.size();i++) {

                        String cat = categories.get(i);
                        // Matching uses exact string equality: a selected "Cafe" checks only a row
                        // named exactly "Cafe".
                        if (mSelectedCategories.contains(cat)) {
                            checkedPositions.put(i, true);
                            mListView.setItemChecked(i, true);
                        }
                    }

                }

            }

            //event to click
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (checkedPositions.get(position)) {
                        checkedPositions.put(position, false);
                    } else {
                        checkedPositions.put(position, true);
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The fallback adapter is set only if the failure came before setAdapter, so an
            // adapter that may already hold checks is kept.
            if (mListView.getAdapter() == null) {
                adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_multiple_choice, categories);
                mListView.setAdapter(adapter);
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
        }

        builder.setView(v);
        final Dialog dialog = builder.create();

        OKButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ListView's array can keep unchecked positions as false entries, hence the
                // valueAt test. Keys are ascending, so names come out in list order.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                ArrayList<String> selectedItems = new ArrayList<String>();
                for (int i = 0; i < checked.size(); i++) {
                    // Item position in adapter
                    int position = checked.keyAt(i);
                    // Add category if it is checked
                    if (checked.valueAt(i))
                        selectedItems.add(adapter.getItem(position));
                }
                dialog.dismiss();

                // The dialog is dismissed before the callback runs, and a callback that was never
                // set fails here.
                mCallback.setCategories(selectedItems);

            }
        });

        return dialog;
    }



}
