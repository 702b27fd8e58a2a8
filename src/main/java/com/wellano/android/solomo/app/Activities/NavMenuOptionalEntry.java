/*
 * Plain data holder for one extra navigation menu entry. It holds a type flag, a menu item id, the
 * business or chat user it refers to, and the view that carries its drawer badge.
 */
package com.wellano.android.solomo.app.Activities;

import android.view.View;

import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelChatUser;

/*******************************************************************************************
 *      NavMenuOptionalEntry: data holder for an optional navigation menu entry.
 *****************************************************************************************/

public class NavMenuOptionalEntry {
    public static int ENTRY_TYPE_BUSINESS = 0;
    public static int ENTRY_TYPE_EMPLOYEE = 1;

    public int mEntryType;
    public int mMenuItemId;
    public ModelChatUser mModelChatUser;
    public ModelBusiness mBusiness;
    public View mDrawerItemBadgeHolder;
}
