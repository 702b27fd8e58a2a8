package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Hosts the chat list on its own. Callers that share something open it with "share_now" (the
 * business, deal or event id) and "share_now_type" ("Business", "Deal", "Event"); picking a chat
 * then sends the share there. "start_fragment" names the home screen's chat tab and has no use
 * here.
 */
public class PrototypeChatListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        PrototypeChatListFragment fragment = new PrototypeChatListFragment();
        // Only the id is passed here; the fragment reads "share_now_type" from this activity's
        // intent itself in onCreate.
        fragment.setImmediateShareValue(getIntent().getStringExtra("share_now"));
        return fragment;
    }
}
