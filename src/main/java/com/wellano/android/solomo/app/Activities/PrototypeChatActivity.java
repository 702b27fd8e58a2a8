package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Hosts one conversation. Extras: "PrototypeChatActivity.channel" (the backend's stream id),
 * optionally "PrototypeChatActivity.channel_name", and "target_user_id"/"target_user_type" when
 * the chat is to be held as another identity (an employee, from a routing notification).
 */
public class PrototypeChatActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        return PrototypeChatFragment.newInstance(
                intent.getStringExtra("PrototypeChatActivity.channel"),
                intent.getStringExtra("PrototypeChatActivity.channel_name"),
                intent.getStringExtra("target_user_id"),
                intent.getStringExtra("target_user_type"));
    }
}
