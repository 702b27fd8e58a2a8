/*
 * Lists stored address-book contacts that have a matching chat user, removes those already active
 * in the channel named by the launching intent, and shows the rest in a RecyclerView. Tapping a
 * contact asks for confirmation and then posts an EventChatProviderNewUserRequest on the default
 * EventBus. The reply arrives as EventChatProviderNewUserRequestFinished on the main thread. It is
 * parsed for the added member's name and image, which go back to the caller through setResult
 * before the screen closes. Registration with EventBus spans onCreate to onDestroy, so replies are
 * only received while the activity exists.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.wellano.android.solomo.app.ContactsAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatSubscriptionTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventChatProviderNewUserRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderNewUserRequestFinished;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactChatActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the channel id read in onCreate.
     */
    public static String LABEL_CHANNEL_ID = "CHANNEL_ID";
    /**
     * Channel id from the launching intent, used to find current members and sent as mChannelId in
     * the add request; null when the extra is missing.
     */
    private String idChannel;
    RecyclerView recyclerView;

    /**
     * Rows shown by the adapter. Click positions index into this list, so it must remain the same
     * list that was handed to ContactsAdapter.
     */
    ArrayList<ModelAddressBookContactIntegrated> mContacts;

    /**
     * EventBus calls this on the main thread whenever an add request is posted, including this
     * activity's own post; it does nothing.
     */
    public void onEventMainThread(EventChatProviderNewUserRequest eventStart) {

    }

    /**
     * Handles the reply to the add request. When mOKFlag is false nothing happens and the screen
     * stays open. On success the member's name and image URL go to the caller as the MESSAGE and
     * PHOTO extras, with PrototypeChatFragment.REQUEST_CODE as the result code.
     */
    public void onEventMainThread(EventChatProviderNewUserRequestFinished eventFinish){

        if(eventFinish.mOKFlag){
            String [] result = parseResult(eventFinish.resultJSON);
            if(result != null){
                Intent i = new Intent();
                i.putExtra("MESSAGE", result[0]);
                i.putExtra("PHOTO", result[1]);
                setResult(PrototypeChatFragment.REQUEST_CODE, i);
                finish();
            } else{
                Toast.makeText(AddContactChatActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Reads the first entry of chatstreams and returns the name and img_url of the member whose id
     * equals chat_subscription.chat_user_id. Example: members with ids 5 and 9, where 9 has name
     * Ana and img_url a.png, and chat_user_id 9, give Ana and a.png. If no member matches, the
     * array holds two nulls rather than being null; if several match, the last one wins. An empty
     * chatstreams array or a missing key throws JSONException, which yields null.
     */
    private String[] parseResult(JSONObject result) {
        String [] resultString = new String[2];

        String JSON_KEY_ID = "id";
        String JSON_KEY_NAME = "name";
        String JSON_KEY_IMG = "img_url";
        String JSON_KEY_CHAT_SUBSCRIPTION = "chat_subscription";
        String JSON_KEY_CHAT_USER_ID = "chat_user_id";

        try{
            JSONArray channelArray = result.getJSONArray("chatstreams");
            JSONObject channel = channelArray.getJSONObject(0);
            JSONArray arrayMembers = channel.getJSONArray("members");
            JSONObject objectChat = channel.getJSONObject(JSON_KEY_CHAT_SUBSCRIPTION);
            Log.i("CHAT", objectChat.toString());
            for(int i = 0; i<arrayMembers.length(); i++){

                JSONObject objectNewMember = arrayMembers.getJSONObject(i);

                if(objectNewMember.getString(JSON_KEY_ID).equals(objectChat.getString(JSON_KEY_CHAT_USER_ID))) {
                    resultString[0] = objectNewMember.getString(JSON_KEY_NAME);
                    resultString[1] = objectNewMember.getString(JSON_KEY_IMG);
                }
            }

        } catch (JSONException e){
            e.printStackTrace();
            resultString = null;
        }

        return resultString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_chat);

        // Registered before any request can be posted, so the finished event reaches this
        // instance; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Añadir Contacto");
        idChannel = getIntent().getStringExtra(LABEL_CHANNEL_ID);

        //get stored contacts that also have a registered chat user
        mContacts = new ArrayList<>();
        mContacts = populateContactList();

        //in case we have at least one member, we filter the contacts
        ArrayList<ModelChatUser> memberList = getMembers(idChannel);
        // The filter runs only when the channel has at least one other active member; otherwise
        // every contact with a chat user is offered.
        if(memberList.size() > 0){
            mContacts = getPossibleContacts(memberList, mContacts);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter gets the same list the click listener reads, which keeps positions aligned.
        ContactsAdapter mAdapter = new ContactsAdapter(mContacts, this);

        mAdapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                final ModelAddressBookContactIntegrated user = mContacts.get(position);
                showDialog(user);
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns a new list with the contacts whose attached chat user id matches no member id, in
     * their original order, and leaves both inputs unchanged. Every contact is compared with every
     * member. Example: contacts with user ids 3, 4 and 8 against members 4 and 9 give the contacts
     * for 3 and 8.
     */
    private ArrayList<ModelAddressBookContactIntegrated> getPossibleContacts(ArrayList<ModelChatUser> membersList,
                                                                             ArrayList<ModelAddressBookContactIntegrated> mContacts){

        ArrayList<ModelAddressBookContactIntegrated> aux =  new ArrayList<>();
        boolean flag = false;

        for(int i = 0; i < mContacts.size(); i++){
            //add the contact only when its chat user is not already a member
            ModelChatUser modelChatUser = mContacts.get(i).getMiUser();

            for(int j = 0; j < membersList.size(); j++){
                if(modelChatUser.getId().equals(membersList.get(j).getId())){
                    flag = true;
                }
            }

            if(!flag) {
                aux.add(mContacts.get(i));
            }

            // Reset for the next contact; without it, one match would drop every later contact.
            flag = false;
        }

        return aux;
    }

    /**
     * Walks the stored contacts and keeps only those with a non-empty miUserId that also has a
     * chat user row of type User. That ModelChatUser is attached with setMiUser, and
     * getPossibleContacts and addUserToChat read it later. Contacts without such a row are
     * dropped. The result is an empty list when the contact query returns null or no rows.
     */
    private ArrayList<ModelAddressBookContactIntegrated> populateContactList() {
        ArrayList<ModelAddressBookContactIntegrated> mContacts = new ArrayList<>();

        SolomoContactTableAdapter scuta = new SolomoContactTableAdapter(this);
        SolomoContactTableAdapter.ContactCursor contactCursor = scuta.queryContacts();

        if (contactCursor!=null) {
            SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(this);

            int userCount = contactCursor.getCount();
            if (userCount>0) {
                contactCursor.moveToFirst();
                for (int index=0; index<userCount; index++) {
                    ModelAddressBookContactIntegrated mabci = contactCursor.getContact();
                    if (mabci!=null) {
                        String miUserId = mabci.getMiUserId();
                        if (miUserId!=null && miUserId.length()>0) {
                            // Check that there is also a registered user.
                            SolomoChatUserTableAdapter.ChatUserCursor userCursor =
                                    solomoChatUserTableAdapter.queryChatUsers(miUserId,"User");
                            if (userCursor!=null) {
                                if (userCursor.getCount()>0) {
                                    userCursor.moveToFirst();
                                    ModelChatUser miUser = userCursor.getModelChatUser();
                                    mabci.setMiUser(miUser);
                                    mContacts.add(mabci);
                                    Log.i("ChatMemberInfo", "Member: "+miUser.getName()+
                                            " " + miUserId + " "+miUser.getChatUserId());
                                }
                                // Each per-contact cursor is closed here, whether or not it held a
                                // row.
                                userCursor.close();
                            }
                        }
                    }
                    // Advances for every row, skipped ones included, so the loop covers exactly
                    // getCount rows.
                    contactCursor.moveToNext();
                }
            }
            contactCursor.close();
        }

        return mContacts;

    }

    /**
     * Returns the chat users behind the channel's active subscriptions, leaving out the signed-in
     * user, whose id and type come from the default shared preferences. A subscription is excluded
     * only when both its user id and type equal the stored pair. For example, id 7 with type User
     * is kept when the stored pair is 7 and Provider. With no stored id, equals against null is
     * false, so no subscription counts as the signed-in user.
     */
    private ArrayList<ModelChatUser> getMembers(String mChannelId){

        String ChatUserId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("chat_user_id", null);

        String ChatUserType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("chat_user_type",null);

        ArrayList<ModelChatUser> memberList = new ArrayList<>();

        SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new SolomoChatSubscriptionTableAdapter(this);
        SolomoChatUserTableAdapter solomoChatUserTableAdapter = new SolomoChatUserTableAdapter(this);

        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subCursor = solomoChatSubscriptionTableAdapter.getSubscriptions(mChannelId);
        if(subCursor != null){

            subCursor.moveToFirst();
            for (int idx=0; idx<subCursor.getCount(); idx++) {
                ModelChatSubscription mcs = subCursor.getModelChatSubscription();
                if(mcs != null){
                    // Active subscriptions only, excluding the signed-in user (same id and type).
                    if(mcs.getActiveFlag() != 0
                            && (!mcs.getUserId().equals(ChatUserId)
                            || !mcs.getUserType().equals(ChatUserType))) {

                        SolomoChatUserTableAdapter.ChatUserCursor userCursor =
                                solomoChatUserTableAdapter.queryChatUsers(mcs.getUserId(),mcs.getUserType());
                        if (userCursor!=null) {
                            userCursor.moveToFirst();
                            ModelChatUser mcu = userCursor.getModelChatUser();
                            if (mcu!=null) {
                                memberList.add(mcu);
                            }
                            userCursor.close();
                        }
                    }
                }
                // Advances for every subscription, including inactive or excluded ones.
                subCursor.moveToNext();
            }
            subCursor.close();
        }

        return memberList;
    }

    /**
     * Asks for confirmation before adding. Only the positive button sends the request, and its
     * outcome arrives later through the finished event.
     */
    private void showDialog(final ModelAddressBookContactIntegrated user) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage("Añadir este contacto?");

        alertDialogBuilder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                addUserToChat(user);

            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Builds the add request from stored preferences (signed-in chat user id and type,
     * remember_token, account id), the channel id, and the chosen contact's chat user id and type.
     * The chat user is the one attached in populateContactList. Preferences that are absent are
     * sent as null.
     */
    private void addUserToChat(ModelAddressBookContactIntegrated user){

        EventChatProviderNewUserRequest eventChatProviderNewUserRequest = new EventChatProviderNewUserRequest();

        eventChatProviderNewUserRequest.mThisChatUserId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("chat_user_id", null);

        eventChatProviderNewUserRequest.mThisChatUserType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("chat_user_type",null);

        eventChatProviderNewUserRequest.mToken = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("remember_token", null);

        eventChatProviderNewUserRequest.mChannelId = idChannel;

        ModelChatUser modelChatUser  = user.getMiUser();
        eventChatProviderNewUserRequest.mUserId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("id", null);
        Log.i("Chat", user.getMiUserId());
        eventChatProviderNewUserRequest.mOtherChatUserId = modelChatUser.getChatUserId();
        eventChatProviderNewUserRequest.mOtherChatUserType = modelChatUser.getChatUserType();

        // Returns at once; this screen reacts only when an EventChatProviderNewUserRequestFinished
        // event is delivered.
        EventBus.getDefault().post(eventChatProviderNewUserRequest);
    }

    /**
     * onStart and onStop only defer to the superclass, because EventBus registration is tied to
     * onCreate and onDestroy instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // After this, neither event type reaches this instance, so a reply arriving after
        // destruction is not handled here.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Up navigation closes the screen without calling setResult, so the caller receives no MESSAGE
     * or PHOTO data.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem){

        if (menuItem.getItemId () == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
