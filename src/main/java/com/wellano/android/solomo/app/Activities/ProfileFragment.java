/*
 * Shows the signed-in user's profile from the session values in the default preferences, and
 * refreshes them through a users/show request started in onCreate whose answer arrives as
 * EventGetUserDetailsFinished. Every event handler and onResume ends in showProfile, which redraws
 * the title, info text, photo and the whole entry list straight from preferences and the stored
 * totals. List positions map one-to-one onto the ENTRY_ constants: showProfile adds labels in
 * constant order, and openEntry switches on the tapped position. Photo changes go through the host
 * activity's upload flow and come back as EventPhotoUploadFinished. Logout shows a blocking dialog
 * and waits for EventLogoutFinished, then signs out of Firebase and restarts at IntroActivity with
 * a cleared task. The fragment is registered on EventBus from onCreate to onDestroy.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Events.EventGetUserDetailsFinished;
import com.wellano.android.solomo.app.Events.EventLogoutFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventUpdateProfileFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The signed-in user's profile (home's profile tab): photo, name, bio and phone from the stored
 * session, refreshed from users/show; a list that edits the profile (EditProfile, users/update),
 * changes the photo (upload type "pr" through the host's PhotoTakerInterface), opens the user's own
 * photos, businesses, reviews, favourite lists, deals, cards, credits, bookings, chats, contacts and
 * notification settings, and logs out (sign_out).
 */
public class ProfileFragment extends BaseFragment {

    /**
     * SingleFragmentActivity's upload type for profile photos (input_type "pr").
     */
    private static final int UPLOAD_TYPE_PROFILE = 5;

    /**
     * Each constant is both a list position and a switch case. ENTRY_COUNT must stay one more than
     * the last entry, because showProfile adds exactly ENTRY_COUNT labels.
     */
    private static final int ENTRY_EDIT_PROFILE = 0;
    private static final int ENTRY_CHANGE_PHOTO = 1;
    private static final int ENTRY_MY_PHOTOS = 2;
    private static final int ENTRY_MY_BUSINESSES = 3;
    private static final int ENTRY_MY_REVIEWS = 4;
    private static final int ENTRY_FAVORITE_LISTS = 5;
    private static final int ENTRY_SAVED_DEALS = 6;
    private static final int ENTRY_REDEEMED_DEALS = 7;
    private static final int ENTRY_CARDS = 8;
    private static final int ENTRY_CREDITS = 9;
    private static final int ENTRY_BOOKINGS = 10;
    private static final int ENTRY_CHATS = 11;
    private static final int ENTRY_CONTACTS = 12;
    private static final int ENTRY_SETTINGS = 13;
    private static final int ENTRY_LOG_OUT = 14;
    private static final int ENTRY_COUNT = 15;

    /**
     * The toolbar's title shows the user's name, or the generic profile title.
     */
    private Toolbar mToolbar;
    private ImageView mProfileImage;
    private TextView mInfoText;
    /**
     * Backed by mEntries; showProfile refills that same list and notifies the adapter instead of
     * replacing it.
     */
    private ArrayAdapter<String> mEntriesAdapter;
    private ArrayList<String> mEntries = new ArrayList<String>();
    /**
     * Non-null only while this screen's own logout request is pending. EventLogoutFinished uses it
     * to tell its own request apart.
     */
    private ProgressDialog mLogoutDialog;

    /**
     * Totals from users/show; -1 until it has answered.
     */
    private int mPhotosTotal = -1;
    /**
     * Same as mPhotosTotal, for businesses and for ratings.
     */
    private int mBusinessesTotal = -1;
    private int mRatingsTotal = -1;

    public void onEventMainThread(EventGetUserDetailsFinished event) {
        // On failure the totals stay at -1 and the labels keep showing no counts.
        if (!event.mFlagOK) {
            return;
        }
        mPhotosTotal = event.mPhotosTotal;
        mBusinessesTotal = event.mBusinessesTotal;
        mRatingsTotal = event.mRatingsTotal;
        if (event.mJSONUser != null && getActivity() != null) {
            // users/show is newer than what sign-in stored.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // Only keys present in the answer overwrite the stored values; a missing "bio" keeps
            // the one already stored.
            if (event.mJSONUser.has("name")) {
                editor.putString(SolomoSessionInfo.SESSION_KEY_USERNAME, event.mJSONUser.optString("name"));
            }
            if (event.mJSONUser.has("bio")) {
                editor.putString(SolomoSessionInfo.SESSION_KEY_BIO, event.mJSONUser.optString("bio"));
            }
            // apply updates the in-memory preferences at once, so the showProfile call below
            // already reads the new values.
            editor.apply();
        }
        showProfile();
    }

    public void onEventMainThread(EventUpdateProfileFinished event) {
        // The screen is redrawn from preferences whatever the outcome of the update.
        showProfile();
    }

    public void onEventMainThread(EventPhotoUploadFinished event) {
        // Uploads of other types are ignored, and so is every event that arrives while the
        // fragment is detached.
        if (!SolomoApiConstant.PHOTO_TYPE_PROFILE.equals(event.mUploadType) || getActivity() == null) {
            return;
        }
        // A successful upload without a link changes nothing and shows no message.
        if (event.mFlagOK && event.mPhotoLink != null) {
            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
            // The new link is stored in the session, and showProfile then redraws the photo from
            // preferences.
            sessionInfo.updateUserProfilePhoto(getActivity(), event.mPhotoLink);
            showProfile();
        } else if (!event.mFlagOK) {
            Toast.makeText(getActivity(), R.string.PhotoUploadFail, Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(EventLogoutFinished event) {
        if (mLogoutDialog == null || getActivity() == null) {
            // Not this screen's request.
            return;
        }
        // The dialog is nulled here, so any further logout event returns early.
        mLogoutDialog.dismiss();
        mLogoutDialog = null;
        // This handler reads no success flag; every answer to this screen's request signs out
        // locally.
        FirebaseAuth.getInstance().signOut();

        Toast.makeText(getActivity(), R.string.logout_success, Toast.LENGTH_LONG).show();

        // A fresh start: the launcher routes a signed-out user to its sign-in choices.
        Intent i = new Intent(getActivity(), IntroActivity.class);
        // Clearing the task removes the signed-in screens, so Back cannot return to them.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before requestProfile starts the request, so the answer has a subscriber.
        EventBus.getDefault().register(this);
        // The request runs once for each fragment instance; onResume only redraws from what is
        // stored.
        requestProfile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The dialog's window would otherwise outlive the activity if the fragment is destroyed
        // during a logout.
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        mProfileImage = (ImageView) v.findViewById(R.id.profileImage);
        // Tapping the photo does the same as the change-photo entry; the content description gives
        // that action a spoken label.
        mProfileImage.setContentDescription(getString(R.string.profile_change_photo));
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhoto();
            }
        });

        mInfoText = (TextView) v.findViewById(R.id.profileInfo);

        ListView listView = (ListView) v.findViewById(R.id.profileList);
        mEntriesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mEntries);
        listView.setAdapter(mEntriesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click sound plays first, then the position is handled as an entry constant.
                SfxHelper.playButtonClick();
                openEntry(position);
            }
        });

        // The first draw uses whatever sign-in or an earlier refresh stored.
        showProfile();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from editing: the update stored the new values.
        showProfile();
    }

    /**
     * Asks users/show for the signed-in user's own details; that user id is passed both as the
     * caller and as the user to show. Without both a stored id and a token, nothing is requested
     * and the totals stay at -1.
     */
    private void requestProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String userId = prefs.getString(SolomoSessionInfo.SESSION_KEY_ID, null);
        String token = prefs.getString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN, null);
        if (userId != null && token != null) {
            UserAccountService.startActionGetUserDetails(getActivity().getApplicationContext(), userId, token, userId,
                    UserAccountService.USER_RESOURCE_DEFAULT_START_OFFSET,
                    UserAccountService.USER_RESOURCE_DEFAULT_PAGE_SIZE);
        }
    }

    private void showProfile() {
        // Events can arrive before onCreateView or after the fragment is detached; in both cases
        // there is nothing to draw on.
        if (mInfoText == null || getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String name = prefs.getString(SolomoSessionInfo.SESSION_KEY_USERNAME, null);
        String bio = prefs.getString(SolomoSessionInfo.SESSION_KEY_BIO, null);
        String phone = prefs.getString(SolomoSessionInfo.SESSION_KEY_PHONE, null);
        String photo = prefs.getString(SolomoSessionInfo.SESSION_KEY_PROFILE_PHOTO, null);

        mToolbar.setTitle(name != null && !name.isEmpty() ? name : getString(R.string.title_profile));

        // Joins bio and phone with a line break. Example: bio "Chef" and phone "555" give
        // "Chef\n555"; only a phone gives "555"; neither gives the profile_no_bio text.
        StringBuilder info = new StringBuilder();
        if (bio != null && !bio.isEmpty()) {
            info.append(bio);
        }
        if (phone != null && !phone.isEmpty()) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(phone);
        }
        if (info.length() == 0) {
            info.append(getString(R.string.profile_no_bio));
        }
        mInfoText.setText(info.toString());

        // With no stored photo link, the silhouette drawable is shown instead.
        if (photo != null && !photo.isEmpty()) {
            ImageLoader.getInstance().displayImage(photo, mProfileImage);
        } else {
            mProfileImage.setImageResource(R.drawable.icon_silhouette);
        }

        // The whole list is rebuilt each time, so totals that arrive later show up in the labels.
        mEntries.clear();
        for (int entry = 0; entry < ENTRY_COUNT; entry++) {
            mEntries.add(getEntryLabel(entry));
        }
        mEntriesAdapter.notifyDataSetChanged();
    }

    /**
     * Maps an entry constant to its label; the three "my" entries get their total appended by
     * withTotal.
     */
    private String getEntryLabel(int entry) {
        switch (entry) {
            case ENTRY_EDIT_PROFILE:
                return getString(R.string.profile_edit);
            case ENTRY_CHANGE_PHOTO:
                return getString(R.string.profile_change_photo);
            case ENTRY_MY_PHOTOS:
                return withTotal(getString(R.string.profile_my_photos), mPhotosTotal);
            case ENTRY_MY_BUSINESSES:
                return withTotal(getString(R.string.profile_my_businesses), mBusinessesTotal);
            case ENTRY_MY_REVIEWS:
                return withTotal(getString(R.string.profile_my_reviews), mRatingsTotal);
            case ENTRY_FAVORITE_LISTS:
                return getString(R.string.profile_favorite_lists);
            case ENTRY_SAVED_DEALS:
                return getString(R.string.profile_saved_deals);
            case ENTRY_REDEEMED_DEALS:
                return getString(R.string.profile_redeemed_deals);
            case ENTRY_CARDS:
                return getString(R.string.profile_cards);
            case ENTRY_CREDITS:
                return getString(R.string.profile_credits);
            case ENTRY_BOOKINGS:
                return getString(R.string.profile_bookings);
            case ENTRY_CHATS:
                return getString(R.string.profile_chats);
            case ENTRY_CONTACTS:
                return getString(R.string.profile_contacts);
            case ENTRY_SETTINGS:
                return getString(R.string.profile_notification_settings);
            // The default branch also covers ENTRY_LOG_OUT, the last entry.
            default:
                return getString(R.string.profile_log_out);
        }
    }

    /**
     * Example: ("Photos", 3) gives "Photos (3)", 0 gives "Photos (0)", and -1 gives "Photos".
     */
    private String withTotal(String label, int total) {
        return total >= 0 ? label + " (" + total + ")" : label;
    }

    /**
     * Every screen is started with request code 0.
     */
    private void openEntry(int entry) {
        Intent i;
        switch (entry) {
            case ENTRY_EDIT_PROFILE:
                startActivityForResult(new Intent(getActivity(), EditProfile.class), 0);
                break;
            case ENTRY_CHANGE_PHOTO:
                changePhoto();
                break;
            case ENTRY_MY_PHOTOS:
                openUserCreations(SolomoSessionInfo.SESSION_KEY_USER_PHOTO_ARRAY);
                break;
            case ENTRY_MY_BUSINESSES:
                openUserCreations(SolomoSessionInfo.SESSION_KEY_USER_BIZ_ARRAY);
                break;
            case ENTRY_MY_REVIEWS:
                openUserCreations(SolomoSessionInfo.SESSION_KEY_USER_RATING_ARRAY);
                break;
            case ENTRY_FAVORITE_LISTS:
                i = new Intent(getActivity(), BusinessFavoriteListActivity.class);
                // The favourite lists open in edit mode; the chat screen opens the same activity
                // in share mode.
                i.putExtra(BusinessFavoriteListActivity.LIST_MODE_KEY, BusinessFavoriteListActivity.MODE_EDIT_FAVORITES_VALUE);
                startActivityForResult(i, 0);
                break;
            case ENTRY_SAVED_DEALS:
                // Each deals entry passes its list mode together with the preference key holding
                // those deals.
                openDeals(DealSavedListActivity.MODE_SAVED_DEALS, SolomoSessionInfo.SESSION_KEY_SAVED_DEALS);
                break;
            case ENTRY_REDEEMED_DEALS:
                openDeals(DealSavedListActivity.MODE_REDEEMED_DEALS, SolomoSessionInfo.SESSION_KEY_REDEEMED_DEALS);
                break;
            case ENTRY_CARDS:
                // Here the cards are managed (deleted), not picked for a payment.
                startActivityForResult(new Intent(getActivity(), CardListActivity.class)
                        .putExtra(CardListFragment.EXTRA_SELECTING, false), 0);
                break;
            case ENTRY_CREDITS:
                startActivityForResult(new Intent(getActivity(), UserCreditsActivity.class), 0);
                break;
            case ENTRY_BOOKINGS:
                startActivityForResult(new Intent(getActivity(), ReservationHistoryActivity.class), 0);
                break;
            case ENTRY_CHATS:
                startActivityForResult(new Intent(getActivity(), PrototypeChatListActivity.class), 0);
                break;
            case ENTRY_CONTACTS:
                startActivityForResult(new Intent(getActivity(), ContactListActivity.class), 0);
                break;
            case ENTRY_SETTINGS:
                startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 0);
                break;
            case ENTRY_LOG_OUT:
                confirmLogout();
                break;
            default:
                break;
        }
    }

    /**
     * The lists are read from what users/show stored under the given key.
     */
    private void openUserCreations(String dataKey) {
        Intent i = new Intent(getActivity(), UserCreationsListActivity.class);
        // The extra name "userCreationDataType" is the key UserCreationsListActivity reads it
        // from.
        i.putExtra("userCreationDataType", dataKey);
        startActivityForResult(i, 0);
    }

    private void openDeals(String mode, String dealsKey) {
        Intent i = new Intent(getActivity(), DealSavedListActivity.class);
        i.putExtra(DealSavedListActivity.LIST_MODE_KEY, mode);
        // Passes the stored JSON text itself, which is null when nothing is stored under the key.
        i.putExtra(DealSavedListActivity.JSONIZED_DEALS,
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(dealsKey, null));
        startActivityForResult(i, 0);
    }

    /**
     * The host uploads the photo it takes with the profile upload type, as EditProfile does.
     */
    private void changePhoto() {
        // The host must be a SingleFragmentActivity for this cast to succeed; a detached fragment
        // gets null and does nothing.
        SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
        if (sfa == null) {
            return;
        }
        // Only one upload can run at a time; a second request just shows a short notice.
        if (sfa.isUploadingPhoto()) {
            Toast.makeText(sfa, R.string.profile_photo_uploading, Toast.LENGTH_SHORT).show();
            return;
        }
        // The upload type must be set before takePhoto, because the host reads it when it uploads
        // the photo it took.
        sfa.mUploadType = UPLOAD_TYPE_PROFILE;
        sfa.takePhoto();
    }

    private void confirmLogout() {
        // Only the positive button does anything; Cancel just closes the dialog.
        new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setTitle(R.string.profile_log_out)
                .setMessage(R.string.profile_log_out_confirm)
                .setPositiveButton(R.string.profile_log_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton(R.string.Cancel_button, null)
                .show();
    }

    /**
     * The stored id and token may be null and are passed to the service as they are.
     */
    private void logOut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String userId = prefs.getString(SolomoSessionInfo.SESSION_KEY_ID, null);
        String token = prefs.getString(SolomoSessionInfo.SESSION_KEY_REMEMBER_TOKEN, null);

        // The dialog cannot be cancelled, which keeps the user here until EventLogoutFinished
        // dismisses it; it also marks the request as this screen's own.
        mLogoutDialog = new ProgressDialog(getActivity());
        mLogoutDialog.setMessage(getString(R.string.profile_logging_out));
        mLogoutDialog.setCancelable(false);
        mLogoutDialog.show();

        // The service is started with the application context rather than the fragment's activity.
        UserAccountService.startActionLogout(getActivity().getApplicationContext(), userId, token);
    }
}
