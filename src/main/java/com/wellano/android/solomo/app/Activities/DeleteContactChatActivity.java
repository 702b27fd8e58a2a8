/*
 * Shows the other active members of one chat channel and lets the user remove one of them. The
 * member list is built once in onCreate from the local subscription and chat-user tables, using
 * the channel id passed in the launching intent. Tapping a member opens a yes/no dialog, and a yes
 * posts a delete request on the EventBus. The activity waits for the matching finish event and
 * then returns the removed member's name to its caller. The activity is registered on the bus from
 * onCreate until onDestroy, so it also receives the request event it posts itself.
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

import com.wellano.android.solomo.app.ContactsAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatSubscriptionTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Events.EventChatProviderDeleteUserRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderDeleteUserRequestFinish;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DeleteContactChatActivity extends AppCompatActivity {

    //Keys
    public static String LABEL_CHANNEL_ID = "CHANNEL_ID";

    //Local Var
    private String idChannel;
    /**
     * Name of the member chosen for removal. It is set in DeleteUser just before the request is
     * posted and read back when the finish event arrives.
     */
    String userDeleted;

    //Adapter y Objetos
    ArrayList<ModelAddressBookContactIntegrated> mContacts;
    RecyclerView recyclerView;

    /**
     * Runs on the main thread for every delete request posted on the bus, including the one
     * DeleteUser posts, so the progress indicator turns on as soon as the request goes out.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(EventChatProviderDeleteUserRequest eventStart) {
        setProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventChatProviderDeleteUserRequestFinish eventFinish) {
        // The indicator is hidden whatever the outcome. On a failed delete (mOKFlag false) the
        // activity stays open and nothing is returned.
        setProgressBarIndeterminateVisibility(false);
        if (eventFinish.mOKFlag) {
            Log.i("Chat", "Finish Delete");

            Intent returnIntent = new Intent();
            returnIntent.putExtra("MESSAGE", userDeleted);
            // The result code passed here is PrototypeChatFragment.REQUEST_CODE_DELETE rather than
            // RESULT_OK, so the caller has to compare against that constant. The removed member's
            // name travels in the "MESSAGE" extra.
            setResult(PrototypeChatFragment.REQUEST_CODE_DELETE, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_chat);
        // Registered before the delete flow can start so that both bus events reach this activity.
        // The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Eliminar Contacto");
        // Reset to empty so that a successful finish always has a non-null name to return.
        userDeleted="";
        idChannel = getIntent().getStringExtra(LABEL_CHANNEL_ID);
        mContacts = getMembers(idChannel);
        recyclerView= (RecyclerView) findViewById(R.id.recycler_view);

        ContactsAdapter mAdapter = new ContactsAdapter(mContacts, this);

        mAdapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The position is used directly as an index into mContacts, the same list that was
                // handed to the adapter.
                ModelAddressBookContactIntegrated user=  mContacts.get(position);

                showDialog(user);
            }
        });


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    private ArrayList<ModelAddressBookContactIntegrated> getMembers(String mChannelId) {
        // Both values may be null when nothing is stored. String.equals(null) is false, so in that
        // case no subscription counts as the current user's own.
        String ChatUserId = PreferenceManager.getDefaultSharedPreferences(this).getString("chat_user_id", null);
        String ChatUserType = PreferenceManager.getDefaultSharedPreferences(this).getString("chat_user_type", null);
        ArrayList<ModelAddressBookContactIntegrated> memberList=new ArrayList<ModelAddressBookContactIntegrated>();
        SolomoChatSubscriptionTableAdapter solomoChatSubscriptionTableAdapter = new
                SolomoChatSubscriptionTableAdapter(this);

        SolomoChatUserTableAdapter solomoChatUserTableAdapter = new
                SolomoChatUserTableAdapter(this);
        SolomoChatSubscriptionTableAdapter.ChatSubscriptionCursor subCursor =
                solomoChatSubscriptionTableAdapter.getSubscriptions(mChannelId);

        if (subCursor != null) {
            // Walks every row by count, with moveToFirst before the loop and moveToNext at its
            // end. Rows whose subscription model is null are skipped without stopping the walk.
            subCursor.moveToFirst();
            for (int idx = 0; idx < subCursor.getCount(); idx++) {
                ModelChatSubscription mcs = subCursor.getModelChatSubscription();
                if (mcs != null) {
                    // Kept when the subscription is active and has a different user id or a
                    // different user type. Inactive rows never stay, and the current user drops
                    // out only when both id and type match.
                    if (mcs.getActiveFlag() != 0 && (!mcs.getUserId().equals(ChatUserId) || !mcs.getUserType().equals(ChatUserType))) {

                        // Looks up the member's profile by id and type and uses only the first
                        // row. A member with no user row is left out of the list.
                        SolomoChatUserTableAdapter.ChatUserCursor userCursor =
                                solomoChatUserTableAdapter.queryChatUsers(mcs.getUserId(),
                                        mcs.getUserType());

                        if (userCursor != null) {
                            userCursor.moveToFirst();
                            ModelChatUser mcu = userCursor.getModelChatUser();
                            if (mcu != null) {
                                ModelAddressBookContactIntegrated mabci=new ModelAddressBookContactIntegrated();
                                mabci.setMiUser(mcu);
                                memberList.add(mabci);
                            }
                            // Each per-member cursor is closed inside the loop, and the
                            // subscription cursor is closed after it.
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

    private void showDialog(final ModelAddressBookContactIntegrated user){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setMessage("Eliminar este contacto?");

        alertDialogBuilder.setPositiveButton("Sí",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {

                // A yes hands the member to DeleteUser. A no only dismisses the dialog, and
                // nothing is posted.
                DeleteUser( user);
            }
        });
        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {

                dialog.dismiss();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Fills the delete request with the current user's id, type and token from preferences, plus
     * the channel id and the chosen member's chat id and type. A null member posts nothing and
     * leaves userDeleted unchanged.
     */
    private void DeleteUser(ModelAddressBookContactIntegrated user){

        EventChatProviderDeleteUserRequest eventChatProviderDeleteUserRequest = new EventChatProviderDeleteUserRequest();

        // Parameters
        eventChatProviderDeleteUserRequest.mChatUserId = PreferenceManager.getDefaultSharedPreferences(this).getString("chat_user_id", null);
        eventChatProviderDeleteUserRequest.mChatUserType = PreferenceManager.getDefaultSharedPreferences(this).getString("chat_user_type", null);
        eventChatProviderDeleteUserRequest.mToken= PreferenceManager.getDefaultSharedPreferences(this).getString("remember_token", null);
        eventChatProviderDeleteUserRequest.mChannelId=idChannel;
        eventChatProviderDeleteUserRequest.mUserId=PreferenceManager.getDefaultSharedPreferences(this).getString("id", null);
        if (user != null) {
            ModelChatUser modelChatUser = user.getMiUser();
            // Stored before posting so the finish handler can return this name.
            userDeleted = modelChatUser.getName();
            eventChatProviderDeleteUserRequest.mExpungeeChatUserId = modelChatUser.getChatUserId();
            eventChatProviderDeleteUserRequest.mExpungeeChatUserType = modelChatUser.getChatUserType();
            EventBus.getDefault().post(eventChatProviderDeleteUserRequest);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes the screen without setting a result. The item is still passed on to the
            // superclass afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Without it, bus events would keep reaching
        // this destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
