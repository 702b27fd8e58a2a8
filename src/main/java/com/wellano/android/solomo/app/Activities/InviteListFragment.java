/*
 * Lists the user's inbound chat invites and sends an accept or decline response for the one
 * tapped. onCreate copies the invites from the database into mChatInvites, which backs the
 * adapter. A tap stores the row in mDialogIndex and shows InviteDecisionDialogFragment. The choice
 * comes back through the host activity to onDialogOK or onDialogDecline, which build a response
 * event for the stored index and post it on the default EventBus.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Database.SolomoChatInviteTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Events.EventChatProviderChatRespondToInvite;
import com.wellano.android.solomo.app.Models.ModelChatInvite;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InviteListFragment extends ListFragment {
    private static final String TAG = "InviteListFragment";
    private ArrayList<ModelChatInvite> mChatInvites;
    /**
     * Position of the invite the open dialog refers to, starting at 0. onListItemClick writes it
     * before showing the dialog, and the dialog callbacks read it.
     */
    int mDialogIndex;

    EventChatProviderChatRespondToInvite buildResponseEvent() {
        EventChatProviderChatRespondToInvite invite = null;
        // Returns null instead of throwing when the index is outside the list, for example index 0
        // with an empty list. Callers then post nothing.
        if (mDialogIndex >= 0 && mDialogIndex < mChatInvites.size()) {
            ModelChatInvite mci = mChatInvites.get(mDialogIndex);
            invite = new EventChatProviderChatRespondToInvite();
            // Session token and user id come from default shared preferences and are null if never
            // stored. The channel and target user come from the chosen invite.
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

            invite.mSessionToken = sessionToken;
            invite.mUserId = userId;
            invite.mChannelId = mci.getChatStreamId();
            invite.mChatUserId = mci.getToUserId();
            invite.mChatUserType = mci.getToUserType();
        }
        return invite;
    }
    public void onDialogOK(){

        EventChatProviderChatRespondToInvite event = buildResponseEvent();

        if (event != null){
            // Accepting ("Y") and declining ("N") differ only in this response code; every other
            // field comes from buildResponseEvent.
            event.mResponse = "Y";

            EventBus.getDefault().post(event);
        }

    }

    public void onDialogDecline(){
        EventChatProviderChatRespondToInvite event = buildResponseEvent();

        if (event != null){
            event.mResponse = "N";
            EventBus.getDefault().post(event);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A custom layout for a ListFragment must contain a ListView with the id android:id/list,
        // or setListAdapter has nothing to bind to.
        View v = inflater.inflate(R.layout.invite_list_fragment, container, false);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mChatInvites = new ArrayList<>();
        SolomoChatInviteTableAdapter scita = new SolomoChatInviteTableAdapter(getActivity().getApplicationContext());
        // Invites are filtered by the chat identity stored in preferences under chat_user_id and
        // chat_user_type.
        String chatUserId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_id", null);
        String chatUserType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chat_user_type", null);

        SolomoChatInviteTableAdapter.ChatInviteCursor cursor = scita.queryChatInboundInvites(chatUserId, chatUserType);
        int count = cursor.getCount();
        // The invites are read into memory once and the cursor is closed. Invites arriving later
        // are not listed until the fragment is created again.
        if(count > 0) {
            cursor.moveToFirst();
            for (int index = 0; index < count; ++index) {
                mChatInvites.add(cursor.getModelChatInvite());
                cursor.moveToNext();
            }
        }
        cursor.close();

        ArrayAdapter<ModelChatInvite> arrayAdapter = new InviteAdapter(mChatInvites);
        setListAdapter(arrayAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SfxHelper.playButtonClick();

        super.onListItemClick(l, v, position, id);

        // Ignores a tap position beyond the list. mDialogIndex is set before show so the later
        // callback reads the tapped invite, and the invite's id becomes the dialog's fragment tag.
        if(mChatInvites != null && mChatInvites.size() > position) {
            ModelChatInvite mci = mChatInvites.get(position);
            InviteDecisionDialogFragment df = new InviteDecisionDialogFragment();
            mDialogIndex = position;
            df.show(getFragmentManager(),mci.getMiId());
        }
    }

    /**
     * Caches the row's name and image views in the row view's tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        TextView mTextView;
        ImageView mImageView;
    }

    private class InviteAdapter extends ArrayAdapter<ModelChatInvite> {
        private InviteAdapter(List<ModelChatInvite> objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the superclass's.
            super(getActivity(), 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_invite, null);

                viewHolder = new ViewHolder();
                viewHolder.mTextView = (TextView) convertView.findViewById(R.id.list_item_contact_name);
                viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.list_item_user_profile);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ModelChatInvite mci = getItem(position);
            SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(getActivity().getApplicationContext());
            SolomoChatUserTableAdapter.ChatUserCursor userCursor;

            // Each row queries the user table for the invite's sender by id and type. The first
            // matching row supplies the name, and ImageLoader loads its profile image into the
            // row.
            userCursor = scuta.queryChatUsers(mci.getFromUserId(), mci.getFromUserType());
            if (userCursor != null) {
                if (userCursor.getCount() > 0) {
                    userCursor.moveToFirst();
                    ModelChatUser mcu = userCursor.getModelChatUser();
                    viewHolder.mTextView.setText(mcu.getName());

                    ImageLoader.getInstance().displayImage(mcu.getProfileUrl(), viewHolder.mImageView);

                }
                userCursor.close();
            }
            return convertView;
        }
    }
}
