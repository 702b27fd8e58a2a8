/*
 * Hosts the app's main screen: builds navigation items in onCreate and onCreateView, then maps
 * bottom bar tab selections to positions that setFragmentFromPosition turns into a content
 * fragment, a login screen, a concierge chat request or another activity. It registers with the
 * default EventBus as a sticky subscriber for its whole life (onCreate to onDestroy), and the
 * onEventMainThread overloads react to badge, discover, chat-history and chat-initiate events.
 * onResume replays the last sticky badge event and asks ChatServerIntentService for multi-chat
 * history. Shared state includes the progress dialog that the concierge request shows and the
 * chat-initiate event closes, and mInitFragment, which onStartFragment sets for the next
 * onCreateView to use.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Events.EventMultiChatHistoryFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventStartActivityFromDiscover;
import com.wellano.android.solomo.app.Events.EventStickyBadgesVersion2;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrimaryFragment extends BaseNavDrawerFragment implements InterfaceGettingNavDrawerIconsNonsense {
    private static final String TAG = "PrimaryFragment";
    private static String SHOW_ONCE = "com.wellano.android.solomo.app.PrimaryFragment";
    private View mConciergeImageView;
    private View mChatImageView;

    /**
     * Set to -1 each time the view is created and set to the position of the last fragment that
     * setFragmentFromPosition actually showed.
     */
    private int mLastFragmentType;
    private Toolbar toolbar;
    /**
     * Nonzero only between onStartFragment and the next onCreateView, which uses it as the
     * starting position and the bottom bar tab, then resets it to 0.
     */
    private int mInitFragment = 0;
    private boolean mSetImageFlag;
    private ImageView mProfileView;
    /**
     * Created in onCreate, shown when the concierge position is chosen and dismissed when an
     * EventMultiChatInitiateFinished arrives.
     */
    private ProgressDialog consejeroDialog;
    /**
     * Both references are cleared and nulled by the clearWeakReference helpers whenever another
     * screen is chosen in setFragmentFromPosition.
     */
    private WeakReference<SearchBusinessesListFragment> mSearchListFragment;
    private WeakReference<ProfileFragment> mSettingsFragment;

    @Override
    public void setIcon(int itemId, View someView) {
        if (itemId == NAVDRAWER_ITEM_CHATS) {
            mChatImageView = someView;
        } else if (itemId == NAVDRAWER_ITEM_CONCIERGE) {
            mConciergeImageView = someView;
        } else {
            for (NavMenuOptionalEntry nmoe : mMenuOptions) {
                if (nmoe.mMenuItemId == itemId) {
                    nmoe.mDrawerItemBadgeHolder = someView;
                }
            }
        }
    }

    @Override
    public void setHeaderImageView(ImageView imageView) {
        mProfileView = imageView;
    }

    @Override
    public void setHeaderBackground(ImageView imageView) {
    }

    /**
     * The cast requires the host to be a SingleFragmentActivity, and the event is dropped while
     * its mVisibleFlag is false. For each business id key in mHashRequests the employee identities
     * are searched linearly for the first one whose business id matches.
     */
    public void onEventMainThread(EventMultiChatHistoryFinished eventMultiChatHistoryFinished) {
        SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
        if (!sfa.mVisibleFlag) {
            return;
        }
        if (eventMultiChatHistoryFinished.mFlagOK && eventMultiChatHistoryFinished.mHashRequests != null) {
            String output = "";
            SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
            ArrayList<ModelChatUser> employeeList = sessionInfo.getEmployeeIdentities(getActivity());
            int lineCount = 0;
            for (Map.Entry<String, JSONArray> entry : eventMultiChatHistoryFinished.mHashRequests.entrySet()) {
                String businessId = entry.getKey();
                ModelChatUser mcuMatch = null;
                int length = employeeList.size();
                for (int idx = 0; idx < length; idx++) {
                    ModelChatUser mcu = employeeList.get(idx);
                    if (mcu.getEmployeeBusinessId().equals(businessId)) {
                        mcuMatch = mcu;
                        break;
                    }
                }
                if (mcuMatch != null) {
                    // lineCount counts matched businesses only, so a CRLF separator goes between
                    // lines and never before the first.
                    if (lineCount > 0) {
                        output += "\r\n";
                    }
                    ++lineCount;
                }
            }
        }

    }

    /**
     * Acts only in app mode 0. The search flag wins over explore when both are set, and chats is
     * the fallback when neither is.
     */
    public void onEventMainThread(EventStartActivityFromDiscover event) {
        if (SolomoSessionInfo.getAppMode() == 0) {
            if (event.mSearch) {
                selectNavDrawerByItemType(NAVDRAWER_ITEM_SEARCH);
            } else if (event.mExplore) {
                selectNavDrawerByItemType(NAVDRAWER_ITEM_EXPLORE);
            } else {
                selectNavDrawerByItemType(NAVDRAWER_ITEM_CHATS);
            }
        }
    }

    /**
     * Business count is sub_total minus concierge_total and stays 0 when concierge exceeds the
     * total: sub_total 7 and concierge_total 2 give 5, while 1 and 3 give 0. A missing key makes
     * getInt throw, which the catch prints.
     */
    public void onEventMainThread(EventStickyBadgesVersion2 event) {

        /* BADGES */
        Log.i("BADGE", "Notificaciones en el chat");
        try {
            int conciergeMessageCount = 0;
            int businessMessageCount;

            if (event.mUserBadges != null) {
                int totalUserCount = event.mUserBadges.getInt("sub_total");
                businessMessageCount = 0;
                conciergeMessageCount = event.mUserBadges.getInt("concierge_total");
                if (totalUserCount >= conciergeMessageCount) {
                    businessMessageCount = totalUserCount - conciergeMessageCount;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        /* BADGES */
    }

    /**
     * Reads the stored "last_multi_chat_history" JSON array and groups its unanswered entries into
     * arrays keyed by "business_id". With no stored value the map is empty. On a parse error or an
     * entry without "business_id", the exception is printed and the entries grouped so far are
     * returned.
     */
    private HashMap<String, JSONArray> processMultiChatHistory() {
        HashMap<String, JSONArray> returnObject = new HashMap<String, JSONArray>();
        String pastResults = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_multi_chat_history", null);
        if (pastResults != null) {
            try {
                JSONArray allRequests = new JSONArray(pastResults);
                if (allRequests != null) {
                    int arrayLength = allRequests.length();
                    for (int idx = 0; idx < arrayLength; idx++) {
                        JSONObject jsonChatRouting = allRequests.getJSONObject(idx);
                        // Only entries explicitly marked as not yet responded are grouped
                        if (!jsonChatRouting.has("responded") || jsonChatRouting.getString("responded").equals("true")) {
                            continue;
                        }
                        String businessId = jsonChatRouting.getString("business_id");
                        if (returnObject.containsKey(businessId)) {
                            JSONArray existingArray = returnObject.get(businessId);
                            // The stored array is the same instance, so appending to it already
                            // updates the map entry.
                            existingArray.put(jsonChatRouting);
                            returnObject.put(businessId, existingArray);
                        } else {
                            JSONArray newArray = new JSONArray();
                            newArray.put(jsonChatRouting);
                            returnObject.put(businessId, newArray);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return returnObject;
    }

    /**
     * The default chat identity is set before super.onResume so it is in place before anything
     * later in resume runs.
     */
    @Override
    public void onResume() {
        SolomoSessionInfo sessionInfo = new SolomoSessionInfo();
        sessionInfo.setDefaultUserChatIdentity(getActivity());

        super.onResume();
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("id", null);

        // The last sticky badge event is replayed when either the user id or the token is stored,
        // so badges reflect it without waiting for a new post.
        if (userId != null || sessionToken != null) {
            EventStickyBadgesVersion2 event = EventBus.getDefault().getStickyEvent(EventStickyBadgesVersion2.class);
            if (event != null) {
                onEventMainThread(event);
            }
        }

        FragmentActivity myActivity = getActivity();
        // This checks the platform action bar from getActionBar, not the support action bar set
        // from the toolbar in onCreateView.
        if (myActivity.getActionBar() != null) {
            myActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            myActivity.getActionBar().setHomeButtonEnabled(true);
        }

        // History is requested whenever a user id exists, even if the token is null. Its result
        // comes back as EventMultiChatHistoryFinished.
        if (userId != null) {
            ChatServerIntentService.startActionGetMultiChatHistory(getActivity().getApplicationContext(), sessionToken, userId);
        }

    }

    /**
     * The dialog is dismissed first, so it closes for every result, including failures and other
     * businesses. A chat activity opens only for the concierge business id, on success, and when
     * both channel id and name are present.
     */
    public void onEventMainThread(EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {

        if (consejeroDialog.isShowing())
            consejeroDialog.dismiss();

        if (eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID)) {
            if (eventMultiChatInitiateFinished.mFlagOK) {
                if (eventMultiChatInitiateFinished.mChannelName != null && eventMultiChatInitiateFinished.mChannelId != null) {
                    Intent i = new Intent(getActivity(), PrototypeChatActivity.class);
                    i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
                    i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
                    startActivityForResult(i, 0);
                }
            }
        }
    }

    /**
     * Takes effect only if called before onCreateView, which reads and then resets mInitFragment.
     */
    public void onStartFragment(int pos) {
        mInitFragment = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        // The toolbar from this layout becomes the activity's support action bar, which
        // toggleActionBar and setFragmentFromPosition later show, hide and title.
        View v = inflater.inflate(R.layout.primary_fragment, parentContainer, false);

        //Toolbar setup
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);


        BottomBar bottomBar = (BottomBar) v.findViewById(R.id.bottomBar);

        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
        // A missing token or user id is only logged here; no navigation happens.
        if ((sessionToken == null) || (userId == null)) {
            Log.i(TAG, "probably need to send event to myself to force app to go back to translucent intro");
        }

        String emailAddress = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("username", null);
        String profile_photo = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("profile_photo", null);
        mLastFragmentType = -1;

        View tab_discover = bottomBar.findViewById(R.id.tab_discover);
        View bottomBarItemView = tab_discover.findViewById(R.id.bb_bottom_bar_icon);
        AppCompatImageView appCompatImageView1 = (AppCompatImageView) bottomBarItemView;

        View tab_concierge = bottomBar.findViewById(R.id.tab_discover);
        View bottomBarItemView2 = tab_concierge.findViewById(R.id.bb_bottom_bar_icon);
        AppCompatImageView appCompatImageView2 = (AppCompatImageView) bottomBarItemView2;

        View ic_profile = bottomBar.findViewById(R.id.tab_profile);
        View bottomBarItemViewProfile = ic_profile.findViewById(R.id.bb_bottom_bar_icon);
        AppCompatImageView imageProfile = (AppCompatImageView) bottomBarItemViewProfile;

        mSetImageFlag = false;


        // Appends to the mMenu built in onCreate. mMenuOptions starts as a new empty list on every
        // view creation, so optional entries from a previous view are dropped.
        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_CONCIERGE, getActivity().getString(R.string.concierge), getActivity().getString(R.string.fa_bell), true, getActivity(), 2));
        mMenuOptions = new ArrayList<NavMenuOptionalEntry>();
        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_SETTINGS, getActivity().getString(R.string.title_settings), getActivity().getString(R.string.fa_gear), true, getActivity(), 2));

        // A starting position of -1 means selection by type. Otherwise a pending mInitFragment
        // takes priority over mStartingPosition.
        if (mStartingPosition == -1) {
            selectNavDrawerByItemType(mStartingType);
        } else {

            if (mInitFragment != 0) {
                selectNavDrawerByPosition(mInitFragment);
            } else {
                selectNavDrawerByPosition(mStartingPosition);

            }
        }
        NavDrawerAdapter drawerAdapter = new NavDrawerAdapter(getActivity(), R.layout.navdrawer_item, mMenu, this);

        // Tabs map to positions 0, 1 and 3. Any other tab id is ignored.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                switch (tabId) {
                    case R.id.tab_discover:
                        setFragmentFromPosition(0);
                        break;
                    case R.id.tab_concierge:
                        setFragmentFromPosition(1);
                        break;
                    case R.id.tab_profile:
                        setFragmentFromPosition(3);
                        break;
                }
            }
        });

        // Selects the bottom bar tab for a pending start position, then resets mInitFragment so a
        // later view creation uses the normal starting position.
        if (mInitFragment != 0) {
            bottomBar.selectTabAtPosition(mInitFragment);
            mInitFragment = 0;
        }
        return v;
    }

    @Override
    public void selectNavDrawerByItemType(int itemType) {
        mStartingPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerSticky also delivers sticky events already posted, so a pending badge event
        // reaches the handler right away.
        EventBus.getDefault().registerSticky(this);


        // Built here so that both the concierge case and the chat-initiate handler find a non-null
        // dialog.
        consejeroDialog = new ProgressDialog(getActivity());
        consejeroDialog.setMessage(getString(R.string.dialog_consejero));

        // Menu order from here is settings, header, discover, explore, chats, and onCreateView
        // appends concierge and settings after them.
        mMenu = new ArrayList<NavDrawerItem>();

        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_SETTINGS, getActivity().getString(R.string.title_settings), getActivity().getString(R.string.fa_gear), true, getActivity(), 2));

        mMenu.add(NavMenuHeader.create(NavMenuConstants.HEADER_VALUE, "", ""));
        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_DISCOVER, getActivity().getString(R.string.title_discover), getActivity().getString(R.string.fa_map_marker), true, getActivity(), 2));
        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_EXPLORE, getActivity().getString(R.string.title_explore), getActivity().getString(R.string.fa_newspaper_o), true, getActivity(), 2));
        mMenu.add(NavMenuItem.create(NAVDRAWER_ITEM_CHATS, getActivity().getString(R.string.title_chats), getActivity().getString(R.string.fa_comments), true, getActivity(), 2));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerSticky in onCreate. The views kept by setIcon and setHeaderImageView
        // are dropped so this fragment does not hold on to them.
        EventBus.getDefault().unregister(this);
        mChatImageView = null;
        mConciergeImageView = null;
        mProfileView = null;
    }

    private void clearWeakReferenceToSearchFragment() {
        // The null check makes repeated calls harmless. Clearing then nulling leaves no reference
        // to the search fragment.
        if (mSearchListFragment != null) {
            mSearchListFragment.clear();
            mSearchListFragment = null;
        }
    }

    private void clearWeakReferenceToSettingsFragment() {
        if (mSettingsFragment != null) {
            mSettingsFragment.clear();
            mSettingsFragment = null;
        }
    }

    private void toggleActionBar(boolean show) {
        // Shows or hides only when the current state differs. With no support action bar nothing
        // happens.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            if (show && !bar.isShowing()) {
                bar.show();
            } else if (!show && bar.isShowing()) {
                bar.hide();
            }
        }
    }

    @Override
    public void setFragmentFromPosition(int position) {
        if (mMenu.size() > position) {
            Fragment fragment = null;
            String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
            int titleId = R.string.explore;
            String screenName = "";
            boolean foundOption = false;

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            SolomoSessionInfo solomoSessionInfo = new SolomoSessionInfo();

            SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
            switch (position) {
                // The explore fragment is created once and reused while this fragment lives. The
                // action bar is shown and both weak references are cleared.
                case NAVDRAWER_ITEM_EXPLORE:
                    toggleActionBar(true);
                    if (explorarFragment == null)
                        explorarFragment = new NewExploreFragment();
                    fragment = explorarFragment;
                    screenName = ExperienceListFragment.class.toString();
                    foundOption = true;
                    titleId = R.string.explore;
                    clearWeakReferenceToSearchFragment();
                    clearWeakReferenceToSettingsFragment();
                    break;
                // Reuses one search fragment with the action bar hidden. This differs from the
                // search case below, which builds a new fragment each time.
                case NAVDRAWER_ITEM_DISCOVER:
                    toggleActionBar(false);
                    if (searchFragment == null)
                        searchFragment = new SearchBusinessesListFragment();
                    fragment = searchFragment;
                    screenName = SearchBusinessesListFragment.class.toString();
                    foundOption = true;
                    titleId = R.string.title_search;
                    clearWeakReferenceToSearchFragment();
                    clearWeakReferenceToSettingsFragment();
                    break;
                case NAVDRAWER_ITEM_SEARCH:
                    // The new fragment is held by a local reference, so fragment is the one just
                    // created.
                    SearchBusinessesListFragment searchListFragment = new SearchBusinessesListFragment();
                    mSearchListFragment = new WeakReference<SearchBusinessesListFragment>(searchListFragment);
                    fragment = searchListFragment;
                    // Share mode is set up only when the host intent carries a search mode extra.
                    // The channel id and name come from the same intent and may be null.
                    String searchMode = (String) getActivity().getIntent().getSerializableExtra("com.wellano.android.solomo.search_mode");
                    if (searchMode != null) {
                        if (fragment != null) {
                            SearchBusinessesListFragment slf = searchListFragment;
                            String channelName = (String) getActivity().getIntent().getSerializableExtra("runaround_channel_name");
                            String channelId = (String) getActivity().getIntent().getSerializableExtra("runaround_channel_id");
                            slf.setShareChannelInfo(channelId, channelName);
                            slf.setShareMode();

                        }
                    }
                    screenName = SearchBusinessesListFragment.class.toString();
                    foundOption = true;
                    titleId = R.string.search;
                    clearWeakReferenceToSettingsFragment();
                    break;
                case NAVDRAWER_ITEM_CHATS:
                    // Without a stored user id the action bar is hidden and the login fragment
                    // shown, and nothing else changes.
                    if (userId != null) {
                        toggleActionBar(true);
                        if (chatsFragment == null) {
                            chatsFragment = new PrototypeChatListFragment();
                            // The immediate-share business id is passed only when the chats
                            // fragment is first created, not on reuse.
                            chatsFragment.setImmediateShareValue(mShareImmediateBusinessId);
                        }
                        fragment = chatsFragment;
                        screenName = PrototypeChatListFragment.class.toString();
                        foundOption = true;
                        clearWeakReferenceToSearchFragment();
                        clearWeakReferenceToSettingsFragment();
                        titleId = R.string.chat;
                    } else {
                        toggleActionBar(false);
                        sfa.showLoginFragment(getFragmentManager());
                        return;
                    }
                    break;
                case 3:
                case 4:
                    // Positions 3 and 4 both lead to the profile fragment and need a user id, like
                    // chats.
                    if (userId != null) {
                        if (perfilFragment == null)
                            perfilFragment = new ProfileFragment();
                        toggleActionBar(true);
                        fragment = perfilFragment;
                        screenName = ProfileFragment.class.toString();
                        foundOption = true;
                        titleId = R.string.settings;
                        clearWeakReferenceToSearchFragment();
                    } else {
                        toggleActionBar(false);
                        sfa.showLoginFragment(getFragmentManager());
                        return;
                    }
                    break;
                case NAVDRAWER_ITEM_CONCIERGE:
                    // The dialog stays up until EventMultiChatInitiateFinished arrives. No
                    // fragment is swapped for this position.
                    if (userId != null) {
                        if (!consejeroDialog.isShowing())
                            consejeroDialog.show();
                        FragmentUtility fu = new FragmentUtility();
                        fu.requestConcierge(getActivity());
                        clearWeakReferenceToSearchFragment();
                        clearWeakReferenceToSettingsFragment();
                        return;
                    } else {
                        sfa.showLoginDialog();
                        return;
                    }
                case NAVDRAWER_ITEM_SETTINGS:
                    // Opens settings as an activity with request code 0, leaving the current
                    // fragment in place.
                    Intent i = new Intent(getActivity(), SettingsActivity.class);
                    startActivityForResult(i, 0);
                    return;
            }

            if (!foundOption) {
                if (mMenuOptions == null) {
                    Log.i(TAG, "how the f");
                    return;
                }

                // Optional entries follow the primary items in order, so the first is position 7,
                // the second 8, and so on.
                if (mMenuOptions.size() > 0) {
                    // Optional entries follow the primary drawer items
                    int positionOffset = 7;
                    for (NavMenuOptionalEntry navMenuOptionalEntry : mMenuOptions) {
                        if (positionOffset == position) {
                            // A business entry switches to app mode 1, stores the business id in
                            // preferences, sets the chat identity to that business and starts
                            // PrimaryActivity. A matched entry that is not a business leaves
                            // fragment null.
                            if (navMenuOptionalEntry.mEntryType == NavMenuOptionalEntry.ENTRY_TYPE_BUSINESS) {
                                SolomoSessionInfo.setAppMode(1);
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("solomo.app.current_managed_business_id", navMenuOptionalEntry.mBusiness.getMiId()).commit();
                                solomoSessionInfo.SetChatIdentity(getActivity(), "Business", navMenuOptionalEntry.mBusiness.getMiId(), navMenuOptionalEntry.mBusiness.getName(), navMenuOptionalEntry.mBusiness.getFeaturedPhoto());
                                Intent i = new Intent(getActivity(), PrimaryActivity.class);
                                startActivityForResult(i, 0);
                                return;
                            }
                            positionOffset++;
                        } else {

                            // The offset grows on a mismatch and also after a matching entry that
                            // is not a business, so each entry keeps its own position.
                            positionOffset++;
                        }
                    }
                }

            }

            // The activity callback is told about the position before the transaction replaces
            // content_frame, and the fragment is tagged with its class name.
            if (fragment != null) {
                mLastFragmentType = position;
                if (mInterfaceActivityCalledFromFragmentNonsense != null) {
                    mInterfaceActivityCalledFromFragmentNonsense.setMenu(position);
                    mInterfaceActivityCalledFromFragmentNonsense.setFragment(position, fragment);
                }
                getFragmentManager().beginTransaction().
                        replace(R.id.content_frame, fragment, fragment.getClass().getName()).commit();
                // Analytics is sent only when both user id and token are stored.
                if ((userId != null) && (token != null)) {
                    UserAccountService.startActionAnalytics(getActivity().getApplicationContext(), userId, token, "MA_ANDROID_ACTIVITY_LOADED", screenName, "");
                }
                if (actionBar != null) {
                    actionBar.setTitle(getActivity().getString(titleId));
                }
            } else {
                // Reached when no case or optional entry produced a fragment, such as a
                // non-business optional entry.
                Log.i("potential issue", "test");
            }
        }
    }

}
