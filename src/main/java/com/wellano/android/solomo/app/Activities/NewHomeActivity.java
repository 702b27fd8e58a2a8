/*
 * Runs the app's main screen: a bottom tab bar swaps fragments into R.id.content_frame through
 * setFragment, and EventBus handlers react to results posted by background services. onCreate
 * starts the chat service for signed-in users and wires the tab bar. It then fills in a missing
 * phone number from the Firebase user, retries deleting a stored pending reservation and runs the
 * Digits session migration. For signed-in users the concierge tab shows consejeroDialog and
 * requests a chat instead of a fragment; the EventMultiChatInitiateFinished handler closes the
 * dialog and opens the chat screen. Shared preferences such as "id", "remember_token" and
 * "user_reservation" hold the session state these steps read.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.firebase.digitsmigrationhelpers.AuthMigrator;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.roughike.bottombar.TabSelectionInterceptor;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatProviderService;
import com.wellano.android.solomo.app.Events.EventBookingDeleteFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventUpdateProfileFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;
import com.wellano.android.solomo.app.UserAccountService;

import java.lang.ref.WeakReference;

public class NewHomeActivity extends SingleFragmentActivity {

    /**
     * Shown while a concierge chat is requested in setFragment(1) and dismissed when
     * EventMultiChatInitiateFinished arrives; it is created in onCreate, so the handlers expect
     * onCreate to have run.
     */
    private ProgressDialog consejeroDialog;
    /**
     * Explore, search and profile fragments are created on their first tab selection and then
     * reused, so each tab keeps its instance across switches.
     */
    protected NewExploreFragment explorarFragment;
    protected DirectoryListFragment searchFragment;
    protected ProfileFragment perfilFragment;

    private boolean showFilter = true;
    WeakReference<NewExploreFragment> mWeakReference;

    /**
     * Called by EventBus when a profile update has finished
     *
     * @param eventUpdateProfileFinished {@link EventUpdateProfileFinished} instance with the data request result
     */
    public void onEventMainThread(EventUpdateProfileFinished eventUpdateProfileFinished) {
    }

    /**
     * Removes "user_reservation" only when the delete succeeded, so after a failed delete
     * deletePendingReservation sends the same id again on the next onCreate; commit writes
     * synchronously.
     */
    public void onEventMainThread(EventBookingDeleteFinished eventBookingDeleteFinished) {
        if (eventBookingDeleteFinished.mFlagOK) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .remove("user_reservation")
                    .commit();
        }
    }

    /**
     * Content is placed by setFragment from the tab listener, and this hook returns null.
     */
    @Override
    protected Fragment createFragment() {

        return null;
    }

    /**
     * Ends the request started in setFragment(1): the dialog closes on every result, but the chat
     * screen opens only for the concierge business id with a successful flag and both channel id
     * and name present.
     */
    public void onEventMainThread(EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {
        if (consejeroDialog.isShowing()) {
            consejeroDialog.dismiss();
        }

        if(eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID)
                && eventMultiChatInitiateFinished.mFlagOK
                && eventMultiChatInitiateFinished.mChannelName != null
                && eventMultiChatInitiateFinished.mChannelId != null)
        {
            Intent i = new Intent(this, PrototypeChatActivity.class);
            i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
            i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
            startActivityForResult(i, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);

        consejeroDialog = new ProgressDialog(this);
        consejeroDialog.setMessage(getString(R.string.dialog_consejero));

        // A stored "id" marks a signed-in user, and only then is the chat provider service
        // started.
        String userId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("id", null);
        if (userId != null) {
            startService(new Intent(this, ChatProviderService.class));
        }

        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // Tab ids map to setFragment positions 0 to 3.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                switch (tabId) {
                    case R.id.tab_discover:
                        setFragment(0);
                        break;
                    case R.id.tab_concierge:
                        setFragment(1);
                        break;
                    case R.id.tab_search:
                        setFragment(2);
                        break;
                    case R.id.tab_profile:
                        setFragment(3);
                        break;
                    default:

                        break;
                }
            }
        });
        bottomBar.setActiveTabColor(getResources().getColor(R.color.colorPrimary));
        // Concierge selection is intercepted: setFragment(1) runs directly and returning true
        // blocks the tab change, so the bar stays on the previous tab while the request or the
        // sign-in screen is shown.
        bottomBar.setTabSelectionInterceptor(new TabSelectionInterceptor() {
            @Override
            public boolean shouldInterceptTabSelection(@IdRes int oldTabId, @IdRes int newTabId) {
                if(newTabId == R.id.tab_concierge) {
                    setFragment(1);
                    return true;
                }
                return false;
            }
        });

        String phone = PreferenceManager
                .getDefaultSharedPreferences(NewHomeActivity.this)
                .getString("phone", null);
        String token = PreferenceManager
                .getDefaultSharedPreferences(NewHomeActivity.this)
                .getString("remember_token", null);

        // Fetches the phone only for a session with a token whose stored phone is missing or
        // empty; e.g. token set and phone "" calls updateUserPhone, while a null token skips it
        // whatever the phone.
        if(token != null) {
            if (phone != null) {
                if(phone.isEmpty())
                    updateUserPhone();
            } else
                updateUserPhone();
        }

        deletePendingReservation();

        changeDigitsSession();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search results: if the search fragment exists, is visible and shows
        // results, it switches to suggestions and stays; every other case uses the default back
        // behaviour.
        if (searchFragment != null) {
            if (searchFragment.isVisible()) {
                if (searchFragment.isShowingResults()) {
                    searchFragment.showSuggestions();
                    searchFragment.setShowingResults(false);
                } else {
                    super.onBackPressed();
                }
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * Sends the Firebase user's phone with the stored id and token; with no signed-in Firebase
     * user getCurrentUser returns null, the NullPointerException is caught and no update starts.
     */
    private void updateUserPhone() {
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String phone = user.getPhoneNumber();
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(this).getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("id", null);

            UserAccountService.startActionUpdateProfile(this, userId, sessionToken, phone);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * All three stored values must be present; the user id comes from "last_login_user_id", not
     * "id". A successful delete event removes "user_reservation", which stops further retries.
     */
    private void deletePendingReservation() {
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_login_user_id", null);
        String reservationId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_reservation", null);

        if (sessionToken != null && userId != null && reservationId != null) {
            BusinessIntentService.startActionBookingDelete(this, userId, sessionToken, reservationId);
        }
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
        // invalidateOptionsMenu makes the framework rebuild the options menu after the flag
        // changes.
        invalidateOptionsMenu();
    }

    /**
     * Positions 0 to 3 are explore, concierge, search and profile. Without a stored "id",
     * positions 1 and 3 get a fresh RequireSignInFragment; any other position leaves fragment null
     * and nothing is replaced.
     */
    private void setFragment(int position) {
        Fragment fragment = null;
        String userId = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("id", null);

        switch (position) {
            case 0:

                if (explorarFragment == null)
                    explorarFragment = new NewExploreFragment();
                fragment = explorarFragment;
                break;
            case 1:
                // Returns early, so the frame keeps its current fragment until the chat result
                // event opens the chat screen.
                if (userId != null){
                    if (!consejeroDialog.isShowing())
                        consejeroDialog.show();
                    FragmentUtility fu = new FragmentUtility();
                    fu.requestConcierge(this);
                    return;
                }
                else
                    fragment = new RequireSignInFragment();
                break;
            case 2:
                if (searchFragment == null)
                    searchFragment = new DirectoryListFragment();
                fragment = searchFragment;
                break;
            case 3:
                if (userId != null) {
                    if (perfilFragment == null)
                        perfilFragment = new ProfileFragment();
                    fragment = perfilFragment;
                }else
                    fragment = new RequireSignInFragment();
                break;
            default:
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whatever fragment is in the frame; the class name is used as the
            // tag.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                    .commit();
        }
    }

    /**
     * Listeners registered with the activity are removed when it stops, so a result that arrives
     * after that is not delivered; on success the migrated uid and phone are logged.
     */
    private void changeDigitsSession() {
        AuthMigrator.getInstance().migrate(true)
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void authResult) {
                        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
                        // No Firebase user may be signed in even after a successful migration, so
                        // logging is guarded.
                        if (u != null) {
                            Log.d("MyApp","Digits id preserved:"+u.getUid());
                            Log.d("MyApp","Digits phone number preserved: "+u.getPhoneNumber());
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                    }
                });
    }

}
