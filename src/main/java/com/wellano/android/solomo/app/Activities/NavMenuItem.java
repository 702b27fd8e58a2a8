package com.wellano.android.solomo.app.Activities;

import android.content.Context;

/**
 * A selectable row of the navigation menu (its label; the icon text, an Iconics "{faw_...}"
 * string, is not drawn here).
 */
public class NavMenuItem implements NavDrawerItem {
    private int mId;
    private String mLabel;

    private NavMenuItem() {
    }

    /**
     * updateActionBarTitle and badgeType (how the row's badge is drawn) are not used by this
     * menu: every row gets a badge holder.
     */
    public static NavMenuItem create(int id, String label, String icon, boolean updateActionBarTitle,
                                     Context context, int badgeType) {
        // The icon and context are not kept. The adapter draws only the label, and the badge comes
        // from the icon getter using the id.
        NavMenuItem item = new NavMenuItem();
        item.mId = id;
        item.mLabel = label;
        return item;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getType() {
        return TYPE_ITEM;
    }

    @Override
    public boolean isEnabled() {
        // Every item row is selectable; only header rows are disabled.
        return true;
    }
}
