package com.wellano.android.solomo.app.Activities;

/**
 * The header row of the navigation menu (the user's photo over a background); not selectable.
 */
public class NavMenuHeader implements NavDrawerItem {
    private int mId;
    private String mLabel;

    private NavMenuHeader() {
    }

    /**
     * The icon is not kept. The header's images come from the adapter's icon getter and the stored
     * profile photo.
     */
    public static NavMenuHeader create(int id, String label, String icon) {
        NavMenuHeader header = new NavMenuHeader();
        header.mId = id;
        header.mLabel = label;
        return header;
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
        return TYPE_HEADER;
    }

    @Override
    public boolean isEnabled() {
        // Disabled, so the list does not treat a tap on the header as a selection.
        return false;
    }
}
