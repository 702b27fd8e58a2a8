package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventSearchOptionsUpdated;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

/**
 * Lets the user choose the search options that the search screens read from the default shared
 * preferences: the sort order ("search.sort", one of BusinessIntentService.SEARCH_ORDER_*), the
 * distance ("search.distance", BusinessIntentService.DISTANCE_AUTO to DISTANCE_25, default 25 km)
 * and whether only businesses with deals are wanted ("search.deals"). While a custom search
 * location is set, it can also drop it so that the current position is used again. OK stores the choices and posts
 * EventSearchOptionsUpdated, upon which the open search screens search again.
 */
public class SearchOptionsDialogFragment extends DialogFragment {

    /**
     * These arrays are paired by index: SORT_BUTTON_IDS[i] stands for SORT_VALUES[i]. Both must
     * keep the same order and length.
     */
    private static final int[] SORT_BUTTON_IDS = {
            R.id.radioSortBestMatch, R.id.radioSortDistance, R.id.radioSortRatings };
    private static final String[] SORT_VALUES = {
            BusinessIntentService.SEARCH_ORDER_BEST_MATCH,
            BusinessIntentService.SEARCH_ORDER_DISTANCE,
            BusinessIntentService.SEARCH_ORDER_RATINGS };

    /**
     * The same pairing by index holds for distances. Index 0, auto, is the fallback for a stored
     * distance that matches none of them.
     */
    private static final int[] DISTANCE_BUTTON_IDS = {
            R.id.radioDistanceAuto, R.id.radioDistancePoint3, R.id.radioDistance1,
            R.id.radioDistance3, R.id.radioDistance5, R.id.radioDistance25 };
    private static final int[] DISTANCE_VALUES = {
            BusinessIntentService.DISTANCE_AUTO, BusinessIntentService.DISTANCE_POINT_3,
            BusinessIntentService.DISTANCE_1, BusinessIntentService.DISTANCE_3,
            BusinessIntentService.DISTANCE_5, BusinessIntentService.DISTANCE_25 };

    private RadioGroup mSortGroup;
    private RadioGroup mDistanceGroup;
    private CheckBox mDealsOnly;
    private CheckBox mUseCurrentPosition;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the OK listener stores into the same preferences it read from.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.search_options_dialog_fragment, null);
        mSortGroup = (RadioGroup) v.findViewById(R.id.sortRadioGroup);
        mDistanceGroup = (RadioGroup) v.findViewById(R.id.distanceRadioGroup);
        mDealsOnly = (CheckBox) v.findViewById(R.id.dealsOnlyCheckBox);
        mUseCurrentPosition = (CheckBox) v.findViewById(R.id.useCurrentPositionCheckBox);

        // The defaults are the ones the search screens use when nothing is stored. An unknown
        // stored sort shows as ratings and an unknown distance as auto, as in their labels.
        String sort = prefs.getString("search.sort", BusinessIntentService.SEARCH_ORDER_BEST_MATCH);
        // Index 2 is ratings. A stored sort that matches none of SORT_VALUES shows ratings
        // checked, and pressing OK then stores ratings.
        int sortIndex = 2;
        for (int i = 0; i < SORT_VALUES.length; i++) {
            if (SORT_VALUES[i].equals(sort)) {
                sortIndex = i;
            }
        }
        mSortGroup.check(SORT_BUTTON_IDS[sortIndex]);

        // With nothing stored this is 25 km, the last button.
        int distance = prefs.getInt("search.distance", BusinessIntentService.DISTANCE_25);
        int distanceIndex = 0;
        for (int i = 0; i < DISTANCE_VALUES.length; i++) {
            if (DISTANCE_VALUES[i] == distance) {
                distanceIndex = i;
            }
        }
        mDistanceGroup.check(DISTANCE_BUTTON_IDS[distanceIndex]);

        // Off unless the user turned it on before.
        mDealsOnly.setChecked(prefs.getBoolean("search.deals", false));

        // Offered only while a custom location is in use (see saveOptions).
        if (prefs.getString("solomo.app.selected_latitude", null) == null) {
            mUseCurrentPosition.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.search_options_title)
                .setView(v)
                .setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK stores anything. Cancel keeps the old options and posts no
                        // event.
                        saveOptions(prefs);
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null);
        return builder.create();
    }

    /**
     * Stores the checked options (synchronously, so that the searches started by the event read
     * them) and tells the search screens.
     */
    private void saveOptions(SharedPreferences prefs) {
        // Best match and 25 km are what gets stored if no button in a group is checked.
        String sort = BusinessIntentService.SEARCH_ORDER_BEST_MATCH;
        int checkedSort = mSortGroup.getCheckedRadioButtonId();
        for (int i = 0; i < SORT_BUTTON_IDS.length; i++) {
            if (SORT_BUTTON_IDS[i] == checkedSort) {
                sort = SORT_VALUES[i];
            }
        }
        int distance = BusinessIntentService.DISTANCE_25;
        int checkedDistance = mDistanceGroup.getCheckedRadioButtonId();
        for (int i = 0; i < DISTANCE_BUTTON_IDS.length; i++) {
            if (DISTANCE_BUTTON_IDS[i] == checkedDistance) {
                distance = DISTANCE_VALUES[i];
            }
        }
        SharedPreferences.Editor editor = prefs.edit()
                .putString("search.sort", sort)
                .putInt("search.distance", distance)
                .putBoolean("search.deals", mDealsOnly.isChecked());
        if (mUseCurrentPosition.isChecked()) {
            // These are the keys the search screens store when the user picks a place; without
            // them the searches use the current position again.
            editor.remove("solomo.app.selected_position_name")
                    .remove("solomo.app.selected_latitude")
                    .remove("solomo.app.selected_longitude");
        }
        editor.commit();
        EventBus.getDefault().post(new EventSearchOptionsUpdated());
    }
}
