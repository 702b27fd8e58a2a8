/*
 * Feeds a RecyclerView with rows built from a list of address book contacts. onCreateViewHolder
 * inflates the row layout and MyViewHolder caches its child views. onBindViewHolder then fills
 * them from the contact at that position. It uses the linked chat user's name and picture when one
 * exists, and the contact's own last name and local picture otherwise. Taps on any row go to one
 * ClickListener held in a static field, so it is shared by every adapter instance.
 */
package com.wellano.android.solomo.app;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatUser;

import java.util.List;

public class ContactsAdapter extends
        RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {
    /**
     * The list is held by reference, not copied, and getItemCount and onBindViewHolder read it
     * directly. Changes the caller makes show up only after the adapter is notified of them.
     */
    private List<ModelAddressBookContactIntegrated> contactsList;
    /**
     * Used only to resolve the two status strings in onBindViewHolder.
     */
    private Activity mActivity;

    /**
     * Static, so calling setOnItemClickListener on any adapter replaces the listener for all of
     * them. It must be set before the first row tap, because onClick calls it without a null
     * check.
     */
    private static ClickListener clickListener;
    public void setOnItemClickListener(ClickListener clickListener){
        ContactsAdapter.clickListener = clickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView mNameText;
        protected ImageView mProfileView;
        protected TextView mStatusText;
        protected ImageView mAppIcon;
        protected CheckBox mCheckBox;
        public View mView;


        public MyViewHolder(View view) {
            super(view);
            // The whole row is clickable, and the holder itself is its listener.
            view.setOnClickListener(this);

            mNameText=(TextView)view.findViewById(R.id.list_item_contact_name);
            mProfileView=(ImageView)view.findViewById(R.id.list_item_user_profile);
            mStatusText=(TextView)view.findViewById(R.id.list_item_contact_status);
            mAppIcon=(ImageView)view.findViewById(R.id.list_item_app_icon);
            mCheckBox=(CheckBox)view.findViewById(R.id.list_added_checkbox);
            mView=view;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in the adapter. It can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed or before a layout
            // pass.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public ContactsAdapter(List<ModelAddressBookContactIntegrated> contactsList, Activity activity) {
        this.contactsList = contactsList;
        this.mActivity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing false for attachToRoot lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_contact, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holderView, int position) {

        ModelAddressBookContactIntegrated contact = contactsList.get(position);
        ModelChatUser mcu = contact.getMiUser();
        String uriLocal;

        //Ensure the selected check mark is not set in this view
        holderView.mCheckBox.setVisibility(View.GONE);

        //Configure the view with the expected information
        if (mcu!=null){
            holderView.mNameText.setText(mcu.getName());
            uriLocal = mcu.getProfileUrl();
            holderView.mStatusText.setText(mActivity.getString(R.string.list_item_contact_with_app));
            // Visibility is set in both branches because holders are reused. Otherwise a row that
            // last showed a chat user would keep its badge.
            holderView.mAppIcon.setVisibility(View.VISIBLE);
            holderView.mAppIcon.setImageResource(R.drawable.badge_michat);
        }
        else{
            holderView.mNameText.setText(contact.getLastName());
            uriLocal = contact.getLocalProfileURI();
            holderView.mStatusText.setText(mActivity.getString(R.string.list_item_contact_without_app));
            holderView.mAppIcon.setVisibility(View.GONE);
        }

        // Null and empty strings both count as having no picture.
        if (uriLocal!=null && uriLocal.length()>0){
            ImageLoader.getInstance().displayImage(uriLocal, holderView.mProfileView);
        }
        else{
            // Clearing the drawable keeps a recycled row from showing the previous contact's
            // picture.
            holderView.mProfileView.setImageDrawable(null);
        }

    }

    @Override
    public int getItemCount() {
        return contactsList.size();
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

}
