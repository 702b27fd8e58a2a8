package com.wellano.android.solomo.app.Activities;

import android.view.View;
import android.widget.ImageView;

/**
 * Hands the navigation fragment the views of its menu: each item's badge holder by item id, and
 * the header's profile image and background.
 */
public interface InterfaceGettingNavDrawerIconsNonsense {
    // Menu positions of the navigation fragment that implements this (NavMenuConstants values).
    int NAVDRAWER_ITEM_SEARCH = NavMenuConstants.SEARCH_VALUE;
    int NAVDRAWER_ITEM_EXPLORE = NavMenuConstants.EXPLORE_VALUE;
    int NAVDRAWER_ITEM_DISCOVER = NavMenuConstants.DISCOVER_VALUE;
    int NAVDRAWER_ITEM_CHATS = NavMenuConstants.CHATS_VALUE;
    int NAVDRAWER_ITEM_CONCIERGE = NavMenuConstants.CONSEJERO_VALUE;
    int NAVDRAWER_ITEM_SETTINGS = NavMenuConstants.SETTINGS_VALUE;

    /**
     * itemId is one of the NAVDRAWER_ITEM_ values. someView is that item's badge holder.
     */
    void setIcon(int itemId, View someView);
    /**
     * The header's profile image.
     */
    void setHeaderImageView(ImageView imageView);
    /**
     * The header's background image.
     */
    void setHeaderBackground(ImageView imageView);
}
