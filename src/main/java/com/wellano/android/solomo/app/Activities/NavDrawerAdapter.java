/*
 * Builds the navigation drawer's rows from NavDrawerItem objects with two recycled layouts: a
 * header layout for TYPE_HEADER rows and an item layout for every other row. Each row's content
 * comes from the item itself plus the optional icon getter. The getter receives the views to fill:
 * a badge holder keyed by the item id, or the header's background and profile views. It is called
 * again each time a row is bound, recycled rows included.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

/**
 * Rows of the navigation menu. Each item row hands its badge holder to the icon getter
 * (setIcon with the item's id); the header row hands over its profile image and background.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {
    private static final int DEFAULT_ITEM_LAYOUT = R.layout.navdrawer_item;

    private LayoutInflater mInflater;
    private int mItemLayout;
    private InterfaceGettingNavDrawerIconsNonsense mIconGetter;

    public NavDrawerAdapter(Context context, int textViewResourceId, ArrayList<NavDrawerItem> objects,
                            InterfaceGettingNavDrawerIconsNonsense iconGetter) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        // A layout id of 0 means none was given, so the default item layout is used. Whichever
        // layout is chosen must contain the label and badge holder ids that getItemView looks up.
        mItemLayout = textViewResourceId != 0 ? textViewResourceId : DEFAULT_ITEM_LAYOUT;
        mIconGetter = iconGetter;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep header and item layouts apart in the list's recycler, so getHeaderView
        // and getItemView only receive a convertView of their own layout. The values returned by
        // getItemViewType must stay within 0..1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType() == NavDrawerItem.TYPE_HEADER ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Each row reports its own clickability. NavMenuHeader always answers false, so the header
        // cannot be selected.
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        if (item.getType() == NavDrawerItem.TYPE_HEADER) {
            return getHeaderView(convertView, parent);
        }
        // Every row that is not a header must be a NavMenuItem, or this cast throws.
        return getItemView((NavMenuItem) item, convertView, parent);
    }

    private View getItemView(NavMenuItem item, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(mItemLayout, parent, false);
        }
        TextView labelView = (TextView) v.findViewById(R.id.navmenuitem_label);
        FrameLayout badgeHolder = (FrameLayout) v.findViewById(R.id.navmenuitem_badge_holder);
        labelView.setText(item.getLabel());
        if (mIconGetter != null) {
            mIconGetter.setIcon(item.getId(), badgeHolder);
        }
        return v;
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.navdrawer_header, parent, false);
        }
        ImageView backgroundView = (ImageView) v.findViewById(R.id.navdrawer_header_background);
        ImageView profileView = (ImageView) v.findViewById(R.id.navdrawer_header_profile);
        // The photo URL is read again on every bind, so a changed preference shows once the list
        // is redrawn. With none stored, the profile view is not loaded here.
        String profilePhoto = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("profile_photo", null);
        if (profilePhoto != null) {
            ImageLoader.getInstance().displayImage(profilePhoto, profileView);
        }
        if (mIconGetter != null) {
            mIconGetter.setHeaderBackground(backgroundView);
            mIconGetter.setHeaderImageView(profileView);
        }
        return v;
    }
}
