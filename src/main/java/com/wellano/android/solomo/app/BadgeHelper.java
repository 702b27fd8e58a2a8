package com.wellano.android.solomo.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.Events.EventStickyBadgesVersion2;

import de.greenrobot.event.EventBus;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class BadgeHelper {
    final String BADGE_HASH_KEY = "badge_hash";

    public boolean processBadges(Context context, JSONObject jsonObject) {
        boolean jsonProcessedFlag = false;
        // Returns false without side effects when the badge block is absent, and also when any
        // required key fails to parse.
        if (jsonObject.has(BADGE_HASH_KEY)) {
            try {

                // Parse the result
                JSONObject jsonBadgeBlock = jsonObject.getJSONObject(BADGE_HASH_KEY);

                // Set the event
                EventStickyBadgesVersion2 eventStickyBadgesVersion2 = new EventStickyBadgesVersion2();

                // Set the user stickyBadges into the event
                eventStickyBadgesVersion2.mUserBadges = jsonBadgeBlock.getJSONObject("user");

                // The total
                int totalBadgeCount = 0;

                // Total starts at "total" if present, then adds each employee and business
                // "sub_total" and one per multichat entry, e.g. 2 + 3 + 1 + two chats = 8.
                if (jsonBadgeBlock.has("total")) {
                    // Get the items
                    totalBadgeCount = jsonBadgeBlock.getInt("total");
                }

                // Get the employee badges
                eventStickyBadgesVersion2.mEmployeeBadges = jsonBadgeBlock.getJSONArray("employees");
                int employeeCount = eventStickyBadgesVersion2.mEmployeeBadges.length();

                // Add the employee sub totals
                for ( int i=0;i<employeeCount;i++) {
                    // Get the sub total and add it
                    totalBadgeCount += eventStickyBadgesVersion2.mEmployeeBadges.getJSONObject(i).getInt("sub_total");
                }

                // Get the biz badges
                eventStickyBadgesVersion2.mBizBadges = jsonBadgeBlock.getJSONArray("businesses");
                int bizCount = eventStickyBadgesVersion2.mBizBadges.length();

                // Add the biz sub totals
                for ( int i=0;i<bizCount;i++) {
                    // Get the sub total and add it
                    totalBadgeCount += eventStickyBadgesVersion2.mBizBadges.getJSONObject(i).getInt("sub_total");
                }

                // Chat routing badges
                eventStickyBadgesVersion2.mChatRoutingBadges = jsonBadgeBlock.getJSONArray("multichat");
                int chatRoutingCount= eventStickyBadgesVersion2.mChatRoutingBadges.length();

                // Math total
                totalBadgeCount += chatRoutingCount;


                // Set the launcher icon badge
                ShortcutBadger.with(context).count(totalBadgeCount);

                // Save the entire block
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("user_badges_v2", jsonBadgeBlock.getString("user"))
                        .putString("employee_badges_v2", jsonBadgeBlock.getString("employees"))
                        .putString("biz_badges_v2", jsonBadgeBlock.getString("businesses"))
                        .putString("chat_routing_badges", jsonBadgeBlock.getString("multichat")).commit();

                // Send out the sticky event
                EventBus.getDefault().postSticky(eventStickyBadgesVersion2);

                // Say it was parsed
                jsonProcessedFlag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return jsonProcessedFlag;
    }
}
