/*
 * Shows a list of chat users in an AlertDialog titled with the chat info string. The caller hands
 * the members in through setMemberList before the dialog is created. onCreateDialog then wraps
 * them in a ListView backed by MemberAdapter, which inflates contact rows and reuses them through
 * a ViewHolder kept in the view tag.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

public class ChatMemberInfoDialogFragment extends DialogFragment {
        private ArrayList<ModelChatUser> mMembers;



    /**
     * Copies the given users into a new list, so later additions or removals in the caller's list
     * do not change what the dialog shows; the user objects themselves are shared.
     */
    public void setMemberList(ArrayList<ModelChatUser> memberList) {
        mMembers = new ArrayList<>();
        mMembers.addAll(memberList);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // creates the title for this dialog fragment
        builder.setTitle(getString(R.string.chat_info));

        // Without a member list the fragment dismisses itself instead of showing an empty list.
        if (mMembers != null) {

            // show the members in a list
            ListView memberListView = new ListView(getActivity());
            MemberAdapter memberAdapter = new MemberAdapter(mMembers);
            memberListView.setAdapter(memberAdapter);
            builder.setView(memberListView);
        } else {
            dismiss();
        }

        // Create the AlertDialog object and return it
        return builder.create();


    }

    private class MemberAdapter extends ArrayAdapter<ModelChatUser> {
        public MemberAdapter(ArrayList<ModelChatUser> contacts) {

            super(getActivity(), 0, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holderView;


            // A new row is inflated and its views are looked up once, then cached in the tag;
            // recycled rows read the cached holder instead of searching the view tree again.
            if (convertView == null) {
                holderView = new ViewHolder();

                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_contact, null);
                holderView.mNameText = (TextView) convertView.findViewById(R.id.list_item_contact_name);
                holderView.mProfileView = (ImageView) convertView.findViewById(R.id.list_item_user_profile);
                holderView.mStatusText = (TextView) convertView.findViewById(R.id.list_item_contact_status);
                holderView.mAppIcon = (ImageView) convertView.findViewById(R.id.list_item_app_icon);
                holderView.mCheck = (CheckBox) convertView.findViewById(R.id.list_added_checkbox);
                convertView.setTag(holderView);
            } else {
                holderView = (ViewHolder) convertView.getTag();
            }

            // Every bind sets the checkbox, app icon and status visibility again, because a
            // recycled row may carry any earlier state.
            holderView.mCheck.setVisibility(View.INVISIBLE);

                ModelChatUser contact = getItem(position);
                holderView.mNameText.setText(contact.getName());
                String profileUrl = contact.getProfileUrl();

                if (profileUrl != null && profileUrl.length() > 0) {
                    ImageLoader.getInstance().displayImage(profileUrl, holderView.mProfileView);
                } else {
                    holderView.mProfileView.setImageDrawable(null);
                }
                holderView.mAppIcon.setVisibility(View.VISIBLE);

                holderView.mStatusText.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {

            protected TextView mNameText;
            protected ImageView mProfileView;
            protected TextView mStatusText;
            protected ImageView mAppIcon;
            protected CheckBox mCheck;


        }
    }
}
