package com.wellano.android.solomo.app.Activities;

import android.util.Log;

import com.roughike.bottombar.BottomBar;

import java.util.ArrayList;

/**
 * Fragment holding the bottom bar, the menu entries and the tab fragments that subclasses switch
 * between.
 */
public class BaseNavDrawerFragment extends BaseFragment {

    /**
     * Intent extras
     */
    public static final String SEARCH_LIST_BUSINESS_SEARCH_MODE = "com.wellano.android.solomo.search_mode";

    public static final String SEARCH_LIST_CHAT_TO_SEARCH_CHAT_CHANNEL_ID = "runaround_channel_id";
    public static final String SEARCH_LIST_CHAT_TO_SEARCH_CHAT_CHANNEL_NAME = "runaround_channel_name";
    public static final int MAGIC_NUMBER_OFFSET = -1;

    // data members
    protected BottomBar mBottomBar;
    protected ArrayList<NavDrawerItem> mMenu;
    protected ArrayList<NavMenuOptionalEntry> mMenuOptions;
    protected int mStartingPosition;
    protected int mStartingType;
    protected String mShareImmediateBusinessId;
    protected String mShareType;
    protected InterfaceActivityCalledFromFragmentNonsense mInterfaceActivityCalledFromFragmentNonsense;

    protected NewExploreFragment explorarFragment;
    protected DiscoverListFragment descubreFragment;
    protected PrototypeChatListFragment chatsFragment;
    protected ProfileFragment perfilFragment;
    protected SearchBusinessesListFragment searchFragment;

    /*
    subclasses override this to show the fragment for a position
    */
    public void setFragmentFromPosition(int position){ Log.i ("test","should never be called"); }

    /*
    the menu has a header row at the beginning, so positions are shifted down by one
    */
    public void selectNavDrawerByPosition(int position)
    {
        // Position 0 and position 1 both open fragment 1; for example position 3 maps to 2.
        setFragmentFromPosition(position==0?1:position-1);
    }

    /*
    same as above, but also remembers the index of the menu entry with the given id, or -1 if there is none
    */
    public void selectNavDrawerByItemType(int itemType)
    {
        if (mMenu != null)
        {
            int size = mMenu.size();
            for (int idx = 0; idx < size; idx++)
            {
                NavDrawerItem drawerItem = mMenu.get(idx);
                if (drawerItem.getId() == itemType)
                {
                    mStartingPosition = idx;
                    selectNavDrawerByPosition(idx);
                    return;
                }
            }
        }
        // -1 means no menu entry has this id, including when the menu is not yet built.
        mStartingPosition = -1;
        // Without a matching entry the item type is used as the position.
        selectNavDrawerByPosition(itemType);
    }

    public void setInterfaceOptionsMenu(InterfaceActivityCalledFromFragmentNonsense interfaceActivityCalledFromFragmentNonsense) { mInterfaceActivityCalledFromFragmentNonsense = interfaceActivityCalledFromFragmentNonsense; }

    public void setStartingFragment(int inputDrawerValue, String immediateShareBusinessId, String immediateShareType) {
        mStartingType = inputDrawerValue;
        selectNavDrawerByItemType(inputDrawerValue);

        mShareImmediateBusinessId = immediateShareBusinessId;
        mShareType = immediateShareType;
    }

}
