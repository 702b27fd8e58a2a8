/*
 * Hosts a UserDetailFragment for one user, built from the user fields that the launching intent
 * passes under the EXTRA_ constants. Its bus handlers track contact updates, contact deletes,
 * invites and group creation. Start events show the indeterminate progress indicator and finish
 * events hide it. A successful update or delete closes the screen, while a newly created group
 * opens its chat instead.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventAddressBookInviteFinished;
import com.wellano.android.solomo.app.Events.EventContactDeleteFinished;
import com.wellano.android.solomo.app.Events.EventContactDeleteStarted;
import com.wellano.android.solomo.app.Events.EventContactUpdateFinished;
import com.wellano.android.solomo.app.Events.EventContactUpdateStarted;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestFinished;
import com.wellano.android.solomo.app.R;

public class UserDetailActivity extends SingleFragmentActivity {
    public static final String EXTRA_USER_DETAIL_NAME = "com.wellano.android.solomo.USER_DETAIL_NAME";
    public static final String EXTRA_USER_DETAIL_PROFILE = "com.wellano.android.solomo.USER_DETAIL_PROFILE";
    public static final String EXTRA_USER_DETAIL_BIO = "com.wellano.android.solomo.USER_DETAIL_BIO";
    public static final String EXTRA_USER_DETAIL_ID = "com.wellano.android.solomo.USER_DETAIL_ID";
    public static final String EXTRA_USER_DETAIL_TYPE = "com.wellano.android.solomo.USER_DETAIL_TYPE";
    public static final String EXTRA_USER_LOCAL_ID_ALT =
            "com.wellano.android.solomo.USER_LOCAL_ID_ALT";
    public static final String EXTRA_USER_DETAIL_CONTACT_ID =
            "com.wellano.android.solomo.CONTACT_ID";

    private String mUserName;
    private String mUserProfile;
    private String mUserBio;
    private String mUserId;
    private String mLocalAddressBookId;
    private String mContactId;
    private String mUserType;

    /**
     * Hands the fields read in onCreate to the fragment; any extra missing from the intent reaches
     * it as null.
     */
    @Override
    protected Fragment createFragment() {
        UserDetailFragment fragment = new UserDetailFragment();
        fragment.setUser(mUserId, mUserType, mUserBio, mUserProfile, mUserName,
                mLocalAddressBookId, mContactId);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       // Read before super.onCreate so the fields already hold their values if the base class
       // builds the fragment during that call; each cast throws if the extra is not a String.
       mUserName = (String)getIntent().getSerializableExtra(EXTRA_USER_DETAIL_NAME);
       mUserProfile = (String)getIntent().getSerializableExtra(EXTRA_USER_DETAIL_PROFILE);
       mUserBio = (String)getIntent().getSerializableExtra(EXTRA_USER_DETAIL_BIO);
       mUserId = (String)getIntent().getSerializableExtra(EXTRA_USER_DETAIL_ID);
       mUserType = (String)getIntent().getSerializableExtra(EXTRA_USER_DETAIL_TYPE);
        // The address-book id and contact id are optional and stay null when the intent lacks
        // them.
        if (getIntent().hasExtra(EXTRA_USER_LOCAL_ID_ALT)) {
            mLocalAddressBookId = (String)getIntent().getSerializableExtra(EXTRA_USER_LOCAL_ID_ALT);
        }
        if (getIntent().hasExtra(EXTRA_USER_DETAIL_CONTACT_ID)) {
            mContactId = (String) getIntent().getSerializableExtra(EXTRA_USER_DETAIL_CONTACT_ID);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * An invite result only shows a success or failure toast; the screen stays open.
     */
    public void onEventMainThread(EventAddressBookInviteFinished event) {
        setProgressBarIndeterminateVisibility(false);
        if (event.mFlagOK) {
            Toast.makeText(this, R.string.invite_worked, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.invite_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(EventContactDeleteStarted event) {
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread(EventContactUpdateStarted event) {
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread(EventContactUpdateFinished event) {
        setProgressBarIndeterminateVisibility(false);
        if (event.mFlagOK) {
            finish();
        }
    }

    public void onEventMainThread(EventContactDeleteFinished event) {
        setProgressBarIndeterminateVisibility(false);
        if (event.mFlagOK) {
            finish();
        }
    }

    /**
     * On success opens the chat for the new channel and finishes this activity so that Back does
     * not return here; on failure only the progress indicator is hidden.
     */
    public void onEventMainThread(EventCreateGroupRequestFinished eventFinish) {
        setProgressBarIndeterminateVisibility(false);
        if (eventFinish.mOKFlag) {
            Intent i = new Intent(this, PrototypeChatActivity.class);
            i.putExtra("PrototypeChatActivity.channel", eventFinish.mChannelId);
            i.putExtra("PrototypeChatActivity.channel_name", eventFinish.mChannelName);
            startActivityForResult(i, 0);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
        return true;
    }
}
