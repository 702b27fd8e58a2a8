/*
 * Shows the contacts held in the local contact table as a list, attaching to each one its matching
 * chat-user row, and opens a detail screen when a row is tapped. The fragment is registered on the
 * default EventBus, with sticky delivery, from onCreate until onDestroy. The add, update, delete,
 * search and server events can all lead to updateLocalUserCache, which refills the one list bound
 * to the adapter and notifies it. Pulling down starts a device contact load through
 * ContactHelperIntentService, asking for contacts permission first on API 23 and later, while the
 * shared flags decide when the spinner and progress header are hidden.
 */
package com.wellano.android.solomo.app.Activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.wellano.android.solomo.app.ContactHelperIntentService;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventContactAddNonMiUserFinished;
import com.wellano.android.solomo.app.Events.EventContactDeleteFinished;
import com.wellano.android.solomo.app.Events.EventContactSearchFinished;
import com.wellano.android.solomo.app.Events.EventContactSearchStarted;
import com.wellano.android.solomo.app.Events.EventContactUpdateFinished;
import com.wellano.android.solomo.app.Events.EventStickyContactsReceivedFromServer;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * ContactListFragment contains the user's contacts.
 */
public class ContactListFragment extends BaseListFragment {
    private final static String TAG = ContactListFragment.class.getSimpleName();
    /**
     * The same instance is handed to the ContactAdapter in onCreate, and updateLocalUserCache
     * clears and refills it in place, so item clicks read the rows the adapter was last told
     * about.
     */
    private ArrayList<ModelAddressBookContactIntegrated> mContacts;

    private int mDialogIndex;

    private static final String SERIALIZE_MODE = "contacts_mode";

    /**
     * Last text given to setQuery, possibly null; showAddUserDialog prefills the dialog with it,
     * using an empty string when it is null.
     */
    private String mLastQuery;

    private LinearLayout mProgressLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set when a pull starts and cleared by the server event or a permission denial; while it is
     * set, further pulls start no new load.
     */
    private boolean mPullToRefresh;
    /**
     * While true, successful update and delete events do not reload the list and the
     * search-finished handler leaves the progress header showing; only the server event clears it.
     */
    private boolean mWaitingForContacts;
    /**
     * True between the search-started and search-finished events, so the server event leaves the
     * progress header up while a search runs.
     */
    boolean mSearchStarted;

    /**
     * Request code that ties requestPermissions in onRefresh to the matching case in
     * onRequestPermissionsResult.
     */
    private final static int CONTACTS_REQUEST=300;

    /**
     * Both permissions are requested together, but canAccessContacts checks only READ_CONTACTS
     * when deciding whether to load.
     */
    private static final String[] CONTACTS_PERMS={
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Records the query for the add-user dialog; a null or empty query also reloads the whole
     * list, so setting "" rebuilds it from the table while "ana" only stores the text.
     */
    public void setQuery(String query) {
        mLastQuery = query;
        if (mLastQuery == null || mLastQuery.length() == 0) {
            updateLocalUserCache();
        }
    }
    /**
     * A failed update, or one arriving while a server contact load is pending, leaves the list
     * unchanged.
     */
    public void onEventMainThread(EventContactUpdateFinished event) {
        if (event.mFlagOK && !mWaitingForContacts) {
            updateLocalUserCache();
        }
    }

    /**
     * Same rule as for updates: only a successful delete with no server load pending reloads the
     * list.
     */
    public void onEventMainThread(EventContactDeleteFinished event) {
        if (event.mFlagOK && !mWaitingForContacts) {
            updateLocalUserCache();
        }
    }

    /**
     * Delivered as a sticky event, so it can arrive right at registration with the last server
     * result. The progress bar stays visible while a search is still running. Both the chat
     * service and the address book sync post it, so the list is rebuilt on every one: the first
     * may come while the sync is still rewriting the contact table.
     */
    public void onEventMainThread(EventStickyContactsReceivedFromServer event) {
        // The first server event after a wait ends it; if a search is running the header stays up
        // and the search-finished handler hides it later.
        if (mWaitingForContacts) {
            mWaitingForContacts = false;
            if (!mSearchStarted) {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
        // A pull-to-refresh may finish through this same event, so the spinner is stopped here.
        if (mPullToRefresh) {
            mPullToRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
        updateLocalUserCache();
    }

    /**
     * Marks a search as running so the server event will not hide the header before the search
     * ends.
     */
    public void onEventMainThread(EventContactSearchStarted event) {
        mProgressLayout.setVisibility(View.VISIBLE);
        mSearchStarted = true;
    }

    /**
     * The flag is cleared and the list reloaded before the header decision. Neither a match nor an
     * error opens the add-user dialog in search mode; an error shows as a centered toast; a match
     * alone only refreshes the list.
     */
    public void onEventMainThread(EventContactSearchFinished event) {
        mSearchStarted = false;
        updateLocalUserCache();
        if (!mWaitingForContacts) {
            mProgressLayout.setVisibility(View.GONE);
        }
        if (event.mMatch == null && event.mError == null) {
            showAddUserDialog(true);
        }
        if (event.mError != null) {
            Toast toast = Toast.makeText(getActivity(), event.mError, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The dialog gets the last query, or an empty string when none was set, as its first contact
     * value and blanks for the other two, and is shown under the tag "add-contact".
     */
    public void showAddUserDialog(boolean fromSearch) {
        ContactAddNonMiUserDialogFragment addUserDialog = ContactAddNonMiUserDialogFragment.newInstance(fromSearch);
        String safeQuery = "";
        if (mLastQuery != null) {
            safeQuery = mLastQuery;
        }
        addUserDialog.setContactInfo(safeQuery, "", "");
        addUserDialog.show(getActivity().getFragmentManager(), "add-contact");
    }

    /**
     * Unlike the update and delete handlers, this reload does not check mWaitingForContacts.
     */
    public void onEventMainThread(EventContactAddNonMiUserFinished event) {
        if (event.mFlagOK) {
            updateLocalUserCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The list and adapter must exist before registerSticky, since a sticky server event can
        // be delivered during registration and its handler calls updateLocalUserCache. Both flags
        // are still false then, so the handler touches neither view, which onCreateView has not
        // yet created.
        mContacts = new ArrayList<ModelAddressBookContactIntegrated>();
        ArrayAdapter<ModelAddressBookContactIntegrated> adapter =
                new ContactAdapter(getActivity(), mContacts, false, null);
        setListAdapter(adapter);

        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no handler runs after the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventStickyContactsReceivedFromServer event;
        event = EventBus.getDefault().getStickyEvent(EventStickyContactsReceivedFromServer.class);
    }


    /**
     * Rebuilds mContacts from the contact table. For each non-null contact with a non-empty chat
     * user id it queries chat users of type "User" with that id and attaches the first row;
     * contacts without a match are still listed and null rows are skipped. For example, three
     * rows, one null and one with a matching id, give two entries, one carrying a chat user.
     */
    void updateLocalUserCache() {
        // Clearing first means a null cursor leaves an empty list rather than stale rows.
        mContacts.clear();

        SolomoContactTableAdapter scuta = new SolomoContactTableAdapter(getActivity());
        SolomoContactTableAdapter.ContactCursor contactCursor = null;
        contactCursor = scuta.queryContacts();
        if ( contactCursor != null) {
            // Add the chat users to the contact
            SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(getActivity());
            int userCount = contactCursor.getCount();
            if (userCount > 0) {
                contactCursor.moveToFirst();
                for (int index=0; index< userCount; index ++) {
                    ModelAddressBookContactIntegrated mcu = contactCursor.getContact();
                    if (mcu != null) {
                        String miUserId = mcu.getMiUserId();
                        if (miUserId != null && miUserId.length() > 0) {
                            SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(miUserId, "User");
                            if (userCursor != null) {
                                if (userCursor.getCount() > 0) {
                                    userCursor.moveToFirst();
                                    mcu.setMiUser(userCursor.getModelChatUser());
                                }
                                userCursor.close();
                            }
                        }
                        mContacts.add(mcu);
                    }
                    // The cursor advances at the end of every pass, null row or not, so it stays
                    // in step with the loop index.
                    contactCursor.moveToNext();
                }
            }
            contactCursor.close();
        }

        ContactAdapter adapter = (ContactAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads each time the fragment starts, so the list matches the table at that moment even
        // without a new event.
        updateLocalUserCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parentContainer, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_list_fragment, parentContainer, false);

        // The layout's toolbar becomes the host's action bar, which requires the host to be an
        // AppCompatActivity.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        safeShowUpAsHome();

        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeToRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while another is pending is ignored, leaving the spinner to the pending
                // load.
                if (!mPullToRefresh) {
                    mPullToRefresh = true;
                    // From API 23 contacts need a runtime grant: with read access the load starts
                    // at once, otherwise both permissions are requested and
                    // onRequestPermissionsResult continues; older versions load directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (canAccessContacts()) {
                            ContactHelperIntentService.startActionGetDeviceContacts(getActivity().getApplicationContext(), true);
                        }
                        else {
                            requestPermissions(CONTACTS_PERMS, CONTACTS_REQUEST);
                        }
                    }
                    else {
                        ContactHelperIntentService.startActionGetDeviceContacts(getActivity().getApplicationContext(), true);
                    }
                }
            }
        });

        mSwipeRefreshLayout.setDistanceToTriggerSync(100);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull to refresh only when the list is at the top
                if (firstVisibleItem == 0) {
                    // An empty list also reports 0 here, so pulling stays possible when there are
                    // no contacts.
                    mSwipeRefreshLayout.setEnabled(true);
                }
                else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        return v;
    }

    /**
     * Loads contacts when the request is answered with read access granted; otherwise the pending
     * pull-to-refresh is ended.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case CONTACTS_REQUEST:
                // The grant is re-checked with canAccessContacts rather than read from
                // grantResults; other request codes are ignored.
                if (canAccessContacts()) {
                    // Contacts permission granted, go ahead and load the contacts
                    ContactHelperIntentService.startActionGetDeviceContacts(getActivity().getApplicationContext(), true);
                }
                else {
                    // Clearing the flag lets a later pull try again.
                    mPullToRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                break;
            default:
                break;
        }
    }
    /**
     * The position is checked against the list size first. A contact with a chat user passes that
     * user's name, bio, id, profile URL and type; one without passes empty bio, id and type, its
     * local profile URI or an empty string, and its last name. The local contact id is added only
     * when non-empty.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mContacts != null && position < mContacts.size()){
            ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = mContacts.get(position);
            if (modelAddressBookContactIntegrated != null){
                // Create intent to start user details activity
                Intent i = new Intent(getActivity(), UserDetailActivity.class);
                i.putExtra("com.wellano.android.solomo.CONTACT_ID", modelAddressBookContactIntegrated.getServerContactId());
                ModelChatUser mcu = modelAddressBookContactIntegrated.getMiUser();
                if (mcu == null) {
                    // Indicate name with empty profile and ID meaning not a Mi User
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_BIO", "");
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_ID", "");
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_TYPE", "");
                    if (modelAddressBookContactIntegrated.getLocalProfileURI() != null) {
                        i.putExtra("com.wellano.android.solomo.USER_DETAIL_PROFILE", modelAddressBookContactIntegrated.getLocalProfileURI());
                    } else { i.putExtra("com.wellano.android.solomo.USER_DETAIL_PROFILE", "");
                    }
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_NAME", modelAddressBookContactIntegrated.getLastName());
                } else {
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_NAME", mcu.getName());
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_BIO", mcu.getBio());
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_ID", mcu.getChatUserId());
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_PROFILE", mcu.getProfileUrl());
                    i.putExtra("com.wellano.android.solomo.USER_DETAIL_TYPE", mcu.getChatUserType());
                }
                if (modelAddressBookContactIntegrated.getLocalContactId() != null && modelAddressBookContactIntegrated.getLocalContactId().length() > 0) {
                    i.putExtra("com.wellano.android.solomo.USER_LOCAL_ID_ALT", modelAddressBookContactIntegrated.getLocalContactId());
                }
                startActivityForResult(i, 0);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    private boolean canAccessContacts() {
        return(hasPermission(android.Manifest.permission.READ_CONTACTS));
    }

    /**
     * checkSelfPermission exists only from API 23; onRefresh calls this only on that level, and
     * onRequestPermissionsResult follows a request made there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==getActivity().checkSelfPermission(perm));

    }

}
