/*
 * Hosts a BusinessFavoriteListFragment, configures it from the launch intent, and drives the
 * indeterminate progress indicator from list events. Create, destroy and remove-business
 * operations each have a counter that a Started event raises and a Finished event lowers. Any
 * start shows the indicator, and a finish hides it only when all three counters are zero.
 * createFragment keeps a weak reference that onCreate reads to pass the mode and the business id
 * on to the fragment.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.wellano.android.solomo.app.Events.EventCreateListFinished;
import com.wellano.android.solomo.app.Events.EventCreateListStarted;
import com.wellano.android.solomo.app.Events.EventDestroyListFinished;
import com.wellano.android.solomo.app.Events.EventDestroyListStarted;
import com.wellano.android.solomo.app.Events.EventRemoveBizFromFaveListFinished;
import com.wellano.android.solomo.app.Events.EventRemoveBizFromFaveListStarted;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;

public class BusinessFavoriteListActivity extends SingleFragmentActivity {
    /**
     * Intent extra holding one of the three mode values; an absent extra reads as 0,
     * MODE_SHARE_FAVORITES_VALUE.
     */
    public static final String LIST_MODE_KEY = "list_mode_key";
    public static final int MODE_EDIT_FAVORITES_VALUE = 1;
    public static final int MODE_ADD_TO_FAVORITES_VALUE = 2;
    public static final int MODE_SHARE_FAVORITES_VALUE = 0;

    /**
     * Business id extra, read only in add-to-favorites mode.
     */
    public static final String ADD_BUSINESS_ID_KEY = "add_business_id_key";

    private int mMode;

    /**
     * Number of operations started but not yet finished, per kind.
     */
    private int mCreateInProgressCount;
    private int mDestroyInProgressCount;
    private int mRemoveInProgressCount;

    private boolean isStuffInProgress()
    {
        // With two creates started the count is 2; after one finish it is 1 and the indicator
        // stays, and after the second it hides unless a destroy or remove is still counted.
        return (mCreateInProgressCount > 0) ||
                (mDestroyInProgressCount > 0) ||
                (mRemoveInProgressCount > 0);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventCreateListStarted eventCreateListStarted) {
        mCreateInProgressCount += 1;
        setProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventCreateListFinished eventCreateListFinished) {
        mCreateInProgressCount -= 1;
        if (!isStuffInProgress())
            setProgressBarIndeterminateVisibility(false);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventDestroyListFinished eventDestroyListFinished) {
        mDestroyInProgressCount -= 1;
        if (!isStuffInProgress())
            setProgressBarIndeterminateVisibility(false);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventDestroyListStarted eventDestroyListStarted) {
        mDestroyInProgressCount += 1;
        setProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventRemoveBizFromFaveListStarted eventRemoveBizFromFaveListStarted) {
        mRemoveInProgressCount += 1;
        setProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventRemoveBizFromFaveListFinished eventRemoveBizFromFaveListFinished) {
        mRemoveInProgressCount -= 1;
        if (!isStuffInProgress())
            setProgressBarIndeterminateVisibility(false);
    }

    private WeakReference<BusinessFavoriteListFragment> mFragment;

    @Override
    protected Fragment createFragment() {
        BusinessFavoriteListFragment fragment = new BusinessFavoriteListFragment();
        // Weak, so this activity does not keep the fragment alive on its own.
        mFragment = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mMode = intent.getIntExtra(LIST_MODE_KEY, 0);

        // The reference is read after super.onCreate, so createFragment must have run by then for
        // it to be set.
        if (mFragment.get() != null) {
            mFragment.get().setMode(mMode);
            if (mMode == MODE_ADD_TO_FAVORITES_VALUE) {
                String mbizId = intent.getStringExtra(ADD_BUSINESS_ID_KEY);
                mFragment.get().setAddBusiness(mbizId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The create-list item opens the new-list dialog under the tag "newlist"; other items go
        // to the superclass.
        if (id == R.id.action_create_list) {
            NewSavedListDialogFragment dialogFragment = new NewSavedListDialogFragment();
            dialogFragment.show(getFragmentManager(), "newlist");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
