/*
 * Binds address-book contacts to list rows. Contacts who use the app show their chat name, photo
 * and badge, and other contacts show their last name and local photo. Rows are reused through a
 * ViewHolder kept in the view tag. When check marks are enabled, each row's checkbox state is
 * asked of a GetContactSelectedValue callback held weakly, so the adapter does not keep that
 * callback alive.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter<ModelAddressBookContactIntegrated> {
    /**
     * The context given to the constructor must be an Activity, or the cast throws; it supplies
     * the layout inflater and strings.
     */
    private final Activity mActivity;
    private boolean mHasCheckMarksFlag;
    /**
     * Set only when check marks are on and a callback was given; otherwise null.
     */
    private WeakReference<GetContactSelectedValue> mCallbackReference;

    /**
     * Lets the owner report, by row position, whether a contact is selected.
     */
    public interface GetContactSelectedValue {
        public boolean isSelected(int position);
    }

    public ContactAdapter(Context inputContext, ArrayList<ModelAddressBookContactIntegrated> contacts, boolean useCheckMarksFlag, GetContactSelectedValue inputCallback) {

        super(inputContext, 0, contacts);
        mActivity = (Activity) inputContext;
        mHasCheckMarksFlag = useCheckMarksFlag;
        if (mHasCheckMarksFlag && (inputCallback != null)) {
            mCallbackReference = new WeakReference<ContactAdapter.GetContactSelectedValue>(inputCallback);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holderView;

        // only contacts are possible here
        ModelAddressBookContactIntegrated contact = getItem(position);

        // doesn't seem to be very time efficient, one option is to use a List of item types list_item_contact, list_item_invite
        // for now, assume only can be contact, since invites not handle here,
        int layoutId = R.layout.list_item_contact;
        // Only the contact layout is used, so the layout checks below always pass, and a recycled
        // view is taken to come from that same layout.
        if (convertView == null) {
            holderView = new ViewHolder();

            convertView = mActivity.getLayoutInflater().inflate(layoutId, null);
            if (layoutId == R.layout.list_item_contact) {
                holderView.mNameText = (TextView) convertView.findViewById(R.id.list_item_contact_name);
                holderView.mProfileView = (ImageView) convertView.findViewById(R.id.list_item_user_profile);
                holderView.mStatusText = (TextView) convertView.findViewById(R.id.list_item_contact_status);
                holderView.mAppIcon = (ImageView) convertView.findViewById(R.id.list_item_app_icon);
                holderView.mCheckBox = (CheckBox) convertView.findViewById(R.id.list_added_checkbox);
                // The holder's position is set again on every bind, reuse included, so isSelected
                // is asked about the row being drawn and not the one the view was first made for.
                holderView.mPosition = position;

            }

            convertView.setTag(holderView);
        } else {
            holderView = (ViewHolder) convertView.getTag();
            holderView.mPosition = position;
        }
//TODO: should be based on contact type
        if (layoutId == R.layout.list_item_contact) {
            // Without check marks the box is hidden but keeps its space. With them, setChecked is
            // skipped when there is no callback or it has been collected.
            if (!mHasCheckMarksFlag) {
                holderView.mCheckBox.setVisibility(View.INVISIBLE);
            } else {
                if ((mCallbackReference != null) && (mCallbackReference.get() != null) )
                {
                    holderView.mCheckBox.setChecked(mCallbackReference.get().isSelected(holderView.mPosition));
                }
            }

            // A non-null chat user marks a contact who uses the app. Example: a contact with a
            // chat user shows that user's name and profile URL with the app badge, while one
            // without shows its last name and local profile URI, and its icon is gone.
            ModelChatUser mcu = contact.getMiUser();
            String profileUrl;
            if (mcu != null) {
                holderView.mNameText.setText(mcu.getName());
                profileUrl = mcu.getProfileUrl();
                holderView.mStatusText.setText(mActivity.getString(R.string.list_item_contact_with_app));
                holderView.mAppIcon.setVisibility(View.VISIBLE);
                holderView.mAppIcon.setImageResource(R.drawable.badge_michat);
            } else {
                holderView.mNameText.setText(contact.getLastName());
                profileUrl = contact.getLocalProfileURI();
                holderView.mStatusText.setText(mActivity.getString(R.string.list_item_contact_without_app));
                holderView.mAppIcon.setVisibility(View.GONE);
            }



            // Clearing the image when there is no URL keeps a recycled row from showing an earlier
            // contact's photo.
            if (profileUrl != null && profileUrl.length() > 0) {
                ImageLoader.getInstance().displayImage(profileUrl, holderView.mProfileView);
            } else {
                holderView.mProfileView.setImageDrawable(null);
            }

        }

        return convertView;
    }

    class ViewHolder {

        protected TextView mNameText;
        protected ImageView mProfileView;
        protected TextView mStatusText;
        protected ImageView mAppIcon;
        protected CheckBox mCheckBox;
        protected RoundedImageView mInviteImageView;
        protected TextView mInviteName;
        /**
         * Adapter position of the row this holder currently shows, passed to isSelected.
         */
        protected int mPosition;


    }
}
