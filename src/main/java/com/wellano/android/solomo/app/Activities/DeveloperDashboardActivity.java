/*
 * Developer screen that hosts an empty DeveloperDashboardFragment through SingleFragmentActivity.
 * On creation it writes a developer-mode flag into the default shared preferences, and it shows
 * its own action bar menu. It overrides the routing-response handler so that it only logs.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.wellano.android.solomo.app.Events.EventChatRoutingResponseReceived;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.R;

public class DeveloperDashboardActivity extends SingleFragmentActivity {


    private static String TAG="TestDashboardActivity";

    /**
     * Static, so the count of menu clicks carries over between instances for as long as the
     * process lives.
     */
    static int test=0;

    boolean mIsBound;
    Messenger mOutgoingMessenger = null;


    /**
     * Replaces the inherited handling of routing responses with a single log line.
     */
    @Override
    public void onEventMainThread(EventChatRoutingResponseReceived events) {
        Log.i("tag", "not base class");
    }

    @Override
    protected Fragment createFragment()
    {
        return new DeveloperDashboardFragment();
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(EventPhotoUploadFinished eventPhotoUploadFinished) {
        if (eventPhotoUploadFinished.mFlagOK) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so whatever the superclass does during its own onCreate
        // still sees the earlier value of this inherited field.
        mUploadType = 6;
        // Stored as the string "1", and commit writes it synchronously before onCreate returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("developer_mode", "1")
                .commit();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test_dashboard_actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Counts every menu item click. Even counts reach an empty branch, and the item is then
        // passed on to the superclass.
        test++;
        if(test%2==0){

        }

        return super.onOptionsItemSelected(item);
    }
}
