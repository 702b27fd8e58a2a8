/*
 * Lets the user pick a new business's categories from a checkable list. onCreate copies the
 * incoming selection into mSelected, listens for preference changes and asks BusinessIntentService
 * for a fresh list. onCreateView builds the list and fills it through loadCategories. When the
 * stored list changes, the current checks are read with getChecked before loadCategories rebuilds
 * the names, so a refresh keeps what the user ticked. mCategories is shared by the adapter and by
 * the position lookups in getChecked, so positions and names stay in step because loadCategories
 * refills both together.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventStickyNewBusinessCategories;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-select list of the categories a new business can have, with the current selection (the
 * EXTRA_CATS argument) checked. The list is the one stored under
 * "solomo.new_business_categories", refreshed from the server each time the screen opens. Done
 * posts the selection as the sticky EventStickyNewBusinessCategories, which the create form reads,
 * and returns it under EXTRA_CATS.
 */
public class BusinessCreateCategoriesFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key for both the argument that carries the starting selection and the result extra that
     * carries the chosen names; both hold an ArrayList of String.
     */
    public static final String EXTRA_CATS = "BusinessCreateCategoriesFragment.categories";

    /**
     * Default-preferences key holding the category list as a JSON array string; it is read in
     * loadCategories and watched in onSharedPreferenceChanged.
     */
    private static final String PREF_CATEGORIES = "solomo.new_business_categories";

    /**
     * Names to check whenever the list is rebuilt; on each change of the stored list it is
     * replaced by the live checks.
     */
    private ArrayList<String> mSelected;
    /**
     * Final, so the adapter built over it keeps seeing every refill; its positions are the
     * ListView positions that getChecked maps back to names.
     */
    private final ArrayList<String> mCategories = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;

    public BusinessCreateCategoriesFragment() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mSelected = new ArrayList<>();
        // The instanceof test also rejects a missing argument (null), so a fragment started
        // without EXTRA_CATS begins with nothing selected.
        if (getArguments() != null && getArguments().getSerializable(EXTRA_CATS) instanceof ArrayList) {
            mSelected.addAll((ArrayList<String>) getArguments().getSerializable(EXTRA_CATS));
        }

        // The service stores the list in the preferences and posts nothing, so the change of
        // that preference is what updates the screen.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
        // The request is sent only after the listener is registered, so an answer stored quickly
        // still triggers a reload.
        BusinessIntentService.startActionGetNewBusinessCategories(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; the listener lives longer than the view, which is
        // why loadCategories checks mListView.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_create_categories_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.business_create_categories_title);

        mListView = (ListView) v.findViewById(R.id.categoriesListView);
        // Multiple choice mode makes the ListView keep the checked positions that getChecked reads
        // back.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mCategories);
        mListView.setAdapter(mAdapter);

        Button doneButton = (Button) v.findViewById(R.id.categoriesSaveButton);
        doneButton.setText(R.string.business_create_categories_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        // Shows whatever list is already stored while the service refresh is still pending.
        loadCategories();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys in the shared default preferences are ignored.
        if (PREF_CATEGORIES.equals(key)) {
            // Checks made so far are kept.
            mSelected = getChecked();
            loadCategories();
        }
    }

    /**
     * Reads the stored list (a JSON array of objects with a "name") and checks the selected names.
     */
    private void loadCategories() {
        // A change can arrive before onCreateView has built the list; nothing is drawn then, and
        // mSelected keeps the selection for the first build.
        if (mListView == null) {
            return;
        }
        String stringCategories = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(PREF_CATEGORIES, null);

        // Cleared even when nothing is stored, so the list then holds only the selected names.
        mCategories.clear();
        if (stringCategories != null) {
            try {
                JSONArray jsonCategories = new JSONArray(stringCategories);
                for (int idx = 0; idx < jsonCategories.length(); idx++) {
                    JSONObject categoryHash = jsonCategories.getJSONObject(idx);
                    if (categoryHash.has("name")) {
                        mCategories.add(categoryHash.getString("name"));
                    }
                }
            } catch (Exception ex) {
                // A malformed string or a non-object entry stops parsing at that point; names read
                // before it are kept and entries without a name are skipped.
                ex.printStackTrace();
            }
        }
        // Names selected before that the list lacks stay selectable.
        for (String cat : mSelected) {
            // For example, stored names [Bar, Cafe] with selection [Cafe, Gym] give the list [Bar,
            // Cafe, Gym], with Cafe and Gym checked.
            if (!mCategories.contains(cat)) {
                mCategories.add(cat);
            }
        }
        mAdapter.notifyDataSetChanged();

        // Old checks are cleared first because a position may now hold another name; each row is
        // then checked only if its name is in mSelected.
        mListView.clearChoices();
        for (int i = 0; i < mCategories.size(); i++) {
            mListView.setItemChecked(i, mSelected.contains(mCategories.get(i)));
        }
    }

    private ArrayList<String> getChecked() {
        ArrayList<String> selectedItems = new ArrayList<>();
        if (mListView == null) {
            // Before the view exists the selection is still mSelected; a new list with its names
            // is returned rather than the field itself.
            selectedItems.addAll(mSelected);
            return selectedItems;
        }
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // The sparse array can keep positions set to false after unchecking, so valueAt is tested;
        // the size test skips positions past the current names.
        for (int i = 0; checked != null && i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i) && position < mCategories.size()) {
                selectedItems.add(mCategories.get(position));
            }
        }
        return selectedItems;
    }

    private void done() {
        ArrayList<String> selected = getChecked();

        EventStickyNewBusinessCategories event = new EventStickyNewBusinessCategories();
        event.categories = selected;
        // Sticky, so a subscriber that registers after this screen has closed still receives the
        // last selection.
        EventBus.getDefault().postSticky(event);

        Intent result = new Intent();
        result.putExtra(EXTRA_CATS, selected);
        // Only Done sets a result; the up button in onOptionsItemSelected finishes without a
        // result and without posting the event.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
