/*
 * Hosts ChatGroupInviteListFragment and reacts to group-creation events on the main thread. A
 * start event shows the indeterminate progress indicator; a finish event hides it and, on success,
 * opens PrototypeChatActivity with the new channel's id and name.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Events.EventCreateGroupRequestFinished;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestStart;

public class ChatGroupInviteListActivity extends SingleFragmentActivity {

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EventCreateGroupRequestStart eventStart) {
        setProgressBarIndeterminateVisibility(true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EventCreateGroupRequestFinished eventFinish) {
        setProgressBarIndeterminateVisibility(false);
        if(eventFinish.mOKFlag) {
            Intent i = new Intent(this, PrototypeChatActivity.class);
            i.putExtra("PrototypeChatActivity.channel",
                    eventFinish.mChannelId);
            i.putExtra("PrototypeChatActivity.channel_name",
                    eventFinish.mChannelName);
            startActivityForResult(i, 0);
            // This screen closes so the new chat takes its place; on failure it stays open.
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {
        return new ChatGroupInviteListFragment();
    }
}
