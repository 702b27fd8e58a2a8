package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Hosts UserCreationsListFragment, the list of the signed-in user's own photos, businesses or
 * reviews. The fragment reads the kind from this activity's intent, under EXTRA_DATA_TYPE:
 * "user_photo_array", "user_biz_array" or "user_rating_array".
 */
public class UserCreationsListActivity extends SingleFragmentActivity {

    public static final String EXTRA_DATA_TYPE = "userCreationDataType";

    @Override
    protected Fragment createFragment() {
        // No arguments are passed; the fragment takes the kind from this activity's intent.
        return new UserCreationsListFragment();
    }
}
