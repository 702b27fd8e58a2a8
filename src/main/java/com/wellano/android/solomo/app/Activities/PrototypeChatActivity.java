package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.R;

/**
 * Hosts one conversation. Extras: "PrototypeChatActivity.channel" (the backend's stream id),
 * optionally "PrototypeChatActivity.channel_name", and "target_user_id"/"target_user_type" when
 * the chat is to be held as another identity (an employee, from a routing notification).
 */
public class PrototypeChatActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // Any extra may be missing. The fragment then falls back to the stored chat identity and
        // to a looked-up channel name.
        return PrototypeChatFragment.newInstance(
                intent.getStringExtra("PrototypeChatActivity.channel"),
                intent.getStringExtra("PrototypeChatActivity.channel_name"),
                intent.getStringExtra("target_user_id"),
                intent.getStringExtra("target_user_type"));
    }

    /**
     * A photo picked here is shared into the conversation rather than uploaded on its own.
     */
    @Override
    protected void uploadPhoto(String localFilename, int fromLibraryFlag) {
        ((PrototypeChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .startPhotoShare(localFilename, fromLibraryFlag);
    }
}
