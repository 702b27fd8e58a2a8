/*
 * Integer tags for navigation menu items. Standard entries use small values, with -1 for unset and
 * -2 for search. Business-owner management entries form a consecutive block starting at 120.
 */
package com.wellano.android.solomo.app.Activities;

/*******************************************************************************************
 *       NavMenuConstants.java
 *       Description: define menu constants used for tagging the navigation menu items.
 *****************************************************************************************/

public class NavMenuConstants {

    // Navigation Menu Values
    public static final int UNSET_VALUE = -1;
    public static final int SEARCH_VALUE = -2;
    public static final int EXPLORE_VALUE = 0;
    public static final int DISCOVER_VALUE = 1;
    public static final int CHATS_VALUE = 2;
    public static final int ACCOUNT_VALUE = 3;
    public static final int HEADER_VALUE = 4;
    /**
     * The value 5 is skipped between HEADER_VALUE and CONSEJERO_VALUE.
     */
    public static final int CONSEJERO_VALUE = 6;
    public static final int SETTINGS_VALUE = 7;
    public static final int FIRST_NON_STANDARD_USER_MENU_VALUE = 8;

    // Standard Business-Owner Manage Business Values
    public static final int MANAGE_BIZ_HEADER = HEADER_VALUE + 116;  // 120
    /**
     * Each value is one more than the one before, running from 121 for stats to 129 for exit.
     * Inserting an entry in the chain shifts every value after it.
     */
    public static final int MANAGE_BIZ_STATS_VALUE = MANAGE_BIZ_HEADER + 1;
    public static final int MANAGE_BIZ_DETAILS_EDIT_VALUE = MANAGE_BIZ_STATS_VALUE + 1;
    public static final int MANAGE_BIZ_PHOTOS_VALUE = MANAGE_BIZ_DETAILS_EDIT_VALUE + 1;
    public static final int MANAGE_BIZ_DEALS_VALUE = MANAGE_BIZ_PHOTOS_VALUE + 1;
    public static final int MANAGE_BIZ_BLOGS_VALUE = MANAGE_BIZ_DEALS_VALUE + 1;
    public static final int MANAGE_BIZ_EVENTS_VALUE = MANAGE_BIZ_BLOGS_VALUE + 1;
    public static final int MANAGE_BIZ_REVIEWS_VALUE = MANAGE_BIZ_EVENTS_VALUE + 1;
    public static final int MANAGE_BIZ_AUTORESPONDERS_VALUE = MANAGE_BIZ_REVIEWS_VALUE + 1;
    public static final int MANAGE_BIZ_EXIT = MANAGE_BIZ_AUTORESPONDERS_VALUE + 1;
}
