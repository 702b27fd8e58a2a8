package com.wellano.android.solomo.app.Activities;

/**
 * A row of the navigation menu: an item (NavMenuItem) or a header (NavMenuHeader). Ids are the
 * NavMenuConstants values.
 */
public interface NavDrawerItem {
    int TYPE_ITEM = 0;
    /**
     * NavDrawerAdapter draws TYPE_HEADER rows with the header layout and every other type as an
     * item.
     */
    int TYPE_HEADER = 1;

    int getId();

    String getLabel();

    /**
     * TYPE_ITEM or TYPE_HEADER.
     */
    int getType();

    boolean isEnabled();
}
