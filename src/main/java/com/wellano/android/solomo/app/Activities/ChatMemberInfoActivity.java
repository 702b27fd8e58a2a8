/*
 * Shows the members of one chat channel, read from the local subscription and chat-user tables, in
 * a RecyclerView, and lets the user add members or rename the channel. The channel id and name
 * arrive as Intent extras, and the id drives the member query, the add-member request and the
 * rename dialog. Adding a member launches AddContactChatActivity for a result, and each returned
 * name and photo is appended to the shown list in memory. While registered on EventBus, rename
 * completions for this channel update the toolbar title, and on leaving it returns the last added
 * member's name if any member was added.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;
import com.wellano.android.solomo.app.ContactsAdapter;
import com.wellano.android.solomo.app.CustomFont;
import com.wellano.android.solomo.app.Database.SolomoChatSubscriptionTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Events.EventChannelNameChangedFinished;
import com.wellano.android.solomo.app.Events.EventChatProviderLeaveGroupRequest;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChatMemberInfoActivity extends AppCompatActivity {
    /**
     * Request code for AddContactChatActivity; onActivityResult matches it by its literal value 4,
     * so the two must change together.
     */
    public static int REQUEST_CODE = 4;
    public static String LABEL_CHANNEL_ID = "CHANNEL_ID";
    public static String LABEL_CHANNEL_NAME = "CHANNEL_NAME";
    public static String LABEL_MEMBER = "NEW_MEMBER";
    /**
     * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
     */
    final int ACTIONBAR_MENU_ADD_MEMBER = 2;
    final int ACTIONBAR_MENU_EDIT_NAME = 3;
    RecyclerView recyclerView;
    String userDeleted;
    private String mChannelName;
    private ContactsAdapter mAdapter;
    private String idChannel;
    /**
     * Set once any member comes back from AddContactChatActivity; decides whether leaving the
     * screen sets a result.
     */
    private boolean newMemberAdded = false;
    /**
     * Name of the most recently added member; each new result overwrites it, so after two
     * additions only the second name is returned.
     */
    private String name;
    /**
     * Members shown by the list; onActivityResult appends to it before notifying the adapter.
     */
    ArrayList<ModelAddressBookContactIntegrated> mContacts;

    /**
     * Called by EventBus on the main thread while this activity is registered; events for other
     * channels are ignored. The stored name is also what changeNameGroup hands to the dialog the
     * next time it opens.
     */
    public void onEventMainThread(EventChannelNameChangedFinished event) {
        if (event.mChannelId.equals(idChannel)) {
            mChannelName = event.mNewName;
            getSupportActionBar().setTitle(mChannelName);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_member_info);

        // Paired with the unregister in onDestroy, so rename events reach onEventMainThread for
        // the whole life of the screen.
        EventBus.getDefault().register(this);

        Intent i = getIntent();
        idChannel = i.getStringExtra(LABEL_CHANNEL_ID);
        mChannelName = i.getStringExtra(LABEL_CHANNEL_NAME);

        // Members are loaded once from the local database here; later changes reach the list only
        // through onActivityResult.
        mContacts = getMembers(idChannel);

        // Creating The Toolbar and setting it as the Toolbar for the activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mChannelName);


        // addMember
        TextView txtAddMember = (TextView) findViewById(R.id.addMember);
        // The add-member view is optional in the layout; the action bar item offers the same
        // action.
        if (txtAddMember != null) {
            txtAddMember.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    startAddMember();
                }
            });
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mAdapter = new ContactsAdapter(mContacts,this);

        // Row clicks are accepted but do nothing.
        mAdapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
            }

        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Passes this channel's id to AddContactChatActivity; the picked contact comes back in
     * onActivityResult under REQUEST_CODE.
     */
    private void startAddMember() {
        Intent i = new Intent(this, AddContactChatActivity.class);
        i.putExtra(AddContactChatActivity.LABEL_CHANNEL_ID, idChannel);
        startActivityForResult(i, REQUEST_CODE);
    }

    /**
     * Walks every subscription row of the channel, keeps the active ones that are not the local
     * user, and looks up each one's chat user by id and type, taking only the first matching row.
     * A subscription whose user row is missing is skipped, and an empty cursor gives an empty
     * list. When no chat_user_id is stored the preference is null, String.equals(null) is false,
     * and so the local user is not filtered out.
     */
    private ArrayList<ModelAddressBookContactIntegrated> getMembers(String mChannelId) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);


        String ChatUserId = SP.getString("chat_user_id", null);

        String ChatUserType = SP.getString("chat_user_type", null);

        ArrayList<ModelAddressBookContactIntegrated> memberList = new ArrayList<ModelAddressBookContactIntegrated>();

        SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(this);
        SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(this);

        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subCursor = solomoChatSubscriptionTableAdapter.getSubscriptions(mChannelId);
        if (subCursor != null) {
            // The loop runs getCount times and advances with moveToNext after every row, whether
            // or not that row was used.
            subCursor.moveToFirst();

            for (int idx = 0; idx < subCursor.getCount(); idx++) {
                ModelChatSubscription mcs = subCursor.getModelChatSubscription();
                // Example: a subscription with the local user's id but a different user type is
                // still kept, because only an exact id-and-type match is excluded.
                if (mcs != null) {
                    // Only active subscriptions are taken, skipping the one whose user id and
                    // type both match the local user.
                    if ((mcs.getActiveFlag() != 0) && (!(mcs.getUserId().equals(ChatUserId)) || !(mcs.getUserType().equals(ChatUserType)))) {
                        // get the chat user and add the member to the list

                        SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsers(mcs.getUserId(), mcs.getUserType());
                        if (userCursor != null) {
                            userCursor.moveToFirst();
                            ModelChatUser mcu = userCursor.getModelChatUser();
                            if (mcu != null) {
                                ModelAddressBookContactIntegrated mabci = new ModelAddressBookContactIntegrated();
                                mabci.setMiUser(mcu);
                                memberList.add(mabci);
                                Log.i("ChatMemberInfo", "Member: " + mcu.getName());
                            }
                            // Each per-member cursor is closed inside the loop, so one cursor
                            // stays open per member at most.
                            userCursor.close();
                        }
                    }
                }
                subCursor.moveToNext();
            }
            subCursor.close();
        }

        return memberList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // After handling, every case still goes on to the superclass, whose result is returned.
        switch (menuItem.getItemId()) {
            // respond to menu item selection
            case ACTIONBAR_MENU_ADD_MEMBER:
                //Crear nueva actividad donde se preguntara por nick o foto
                startAddMember();
                break;
            case ACTIONBAR_MENU_EDIT_NAME:
                changeNameGroup();
                break;
            case android.R.id.home:

                // A result is set only when a member was added, carrying the last added name under
                // LABEL_MEMBER with PrototypeChatFragment.REQUEST_CODE as the result code;
                // otherwise the caller gets the default canceled result.
                if (newMemberAdded) {
                    Intent intent = new Intent();
                    intent.putExtra(LABEL_MEMBER, name);
                    setResult(PrototypeChatFragment.REQUEST_CODE, intent);

                }
                finish();

                break;
        }


        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted; any non-null data under request code 4 is taken as a new
        // member.
        switch (requestCode) {
            // same value as REQUEST_CODE
            case 4:
                if (data != null) {
                    // The member is built only in memory from the MESSAGE and PHOTO extras, with
                    // just a name and profile URL set, and is not written to the database here.
                    name = data.getStringExtra("MESSAGE");
                    String photo = data.getStringExtra("PHOTO");
                    Log.i("ChatMember", "Nombre " + name + " photo" + photo);
                    ModelChatUser modelAddressContact = new ModelChatUser();
                    modelAddressContact.setName(name);
                    modelAddressContact.setProfileUrl(photo);
                    ModelAddressBookContactIntegrated modelAddressBookContactIntegrated = new ModelAddressBookContactIntegrated();
                    modelAddressBookContactIntegrated.setMiUser(modelAddressContact);
                    mContacts.add(modelAddressBookContactIntegrated);
                    mAdapter.notifyDataSetChanged();
                    newMemberAdded = true;
                    Toast.makeText(this, "Se ha añadido al usuario " + name, Toast.LENGTH_SHORT).show();
                }


        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit-name gets order 1 and add-member order 2, so edit-name is placed first; both are
        // always shown as action icons.
        MenuItem addMember = menu.add(0, ACTIONBAR_MENU_ADD_MEMBER, ACTIONBAR_MENU_ADD_MEMBER,
                R.string.action_add_member);
        addMember.setIcon(R.drawable.ic_person_add_white_24dp);
        addMember.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem editName = menu.add(0, ACTIONBAR_MENU_EDIT_NAME, 1,
                "Cambiar Nombre");
        editName.setIcon(new IconicsDrawable(this)
                .icon(CustomFont.Icon.faw_pencil)
                .color(Color.WHITE)
                .sizeDp(20));
        editName.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a leave-group request from the stored session token and user ids plus this channel's
     * id and posts it on EventBus, where subscribers to EventChatProviderLeaveGroupRequest handle
     * it. Preferences that are missing are sent as null.
     */
    private void deleteChat() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        String sessionToken = SP.getString("remember_token", null);
        String chatUserId = SP.getString("chat_user_id", null);
        String chatUserType = SP.getString("chat_user_type", null);
        String userId = SP.getString("id", null);

        EventChatProviderLeaveGroupRequest leaveRequest = new EventChatProviderLeaveGroupRequest();
        leaveRequest.mChannelId = idChannel;
        leaveRequest.mUserId = userId;
        leaveRequest.mToken = sessionToken;
        leaveRequest.mFromChatUserId = chatUserId;
        leaveRequest.mFromChatUserType = chatUserType;
        EventBus.getDefault().post(leaveRequest);
    }

    /**
     * The dialog gets the current name and channel id; the toolbar title changes only when an
     * EventChannelNameChangedFinished for this channel arrives.
     */
    private void changeNameGroup() {
        ChatInfoDialogFragment channelFragment = new ChatInfoDialogFragment();
        channelFragment.setup(mChannelName, idChannel);
        channelFragment.show(getFragmentManager(), "chatInfo");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Must match the register in onCreate; otherwise EventBus keeps a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
    /**
     * Same result rule as the home button, so leaving by back or by up gives the caller the same
     * answer.
     */
    @Override
    public void onBackPressed()
    {
        if (newMemberAdded) {
            Intent intent = new Intent();
            intent.putExtra(LABEL_MEMBER, name);
            setResult(PrototypeChatFragment.REQUEST_CODE, intent);

        }
        finish();
    }
}
