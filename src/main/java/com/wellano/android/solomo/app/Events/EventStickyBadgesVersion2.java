/*
 * Pairs a set of JSON key string constants with badge data: one JSONObject for the user and
 * JSONArrays for businesses, employees and chat routing.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventStickyBadgesVersion2 {

    /**
     * Static and final, so these can be read without an instance; each is a fixed key string such
     * as "sub_total".
     */
    public static final String JSON_KEY_USER                    = "user";
    public static final String JSON_KEY_BUSINESSES              = "businesses";
    public static final String JSON_KEY_EMPLOYEES               = "employees";
    public static final String JSON_KEY_USER_ID                 = "user_id";
    public static final String JSON_KEY_SUB_TOTAL               = "sub_total";
    public static final String JSON_KEY_CONCIERGE_TOTAL         = "concierge_total";
    public static final String JSON_KEY_SUB_COUNTS              = "subs";
    public static final String JSON_KEY_CHAT_ROUTING_BIZ_ID     = "business_id";
    public static final String JSON_KEY_CHAT_ROUTING_RESPONDED  = "responded";
    public static final String JSON_KEY_MULTI_CHAT              = "multichat";


    /**
     * Null until assigned; the JSONArray fields below are likewise null by default, not empty.
     */
    public JSONObject mUserBadges;

    public JSONArray mBizBadges;
    public JSONArray mEmployeeBadges;

    public JSONArray mChatRoutingBadges;
}
