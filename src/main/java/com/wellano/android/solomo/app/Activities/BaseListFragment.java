/*
 * Base for list fragments: shows the up caret through the platform action bar and sends the home
 * button back to PrimaryActivity with the activities above it cleared, as BaseFragment does for
 * plain fragments.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;

public class BaseListFragment extends ListFragment {

    /*
   shows the up caret in the actionbar
    */
    protected void safeShowUpAsHome()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() != null)
        {
            FragmentActivity myActivity = getActivity();
            // Uses the framework action bar rather than the support one, and also enables the home
            // button so its taps reach onOptionsItemSelected.
            if (myActivity.getActionBar() != null)
            {
                myActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
                myActivity.getActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(getActivity(), PrimaryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 0);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
