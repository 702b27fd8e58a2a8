/*
 * Hosts InviteListFragment and relays the dialog's accept or decline choice to it. When an
 * EventChatProviderAckChatRespondToInvite arrives, it opens the chat for that channel.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Events.EventChatProviderAckChatRespondToInvite;

import java.lang.ref.WeakReference;

public class InviteListActivity extends SingleFragmentActivity implements  InviteDecisionDialogFragment.InviteDialogListener {
    /**
     * Held weakly so the activity does not keep the fragment alive. Each relay checks that the
     * reference is set and not yet collected.
     */
    WeakReference<InviteListFragment> mFragment;

    @Override
    public void onDialogPositiveClick() {
        if( mFragment != null && mFragment.get() != null){
            mFragment.get().onDialogOK();
        }
    }

    @Override
    public void onDialogNegativeClick() {
        if(mFragment!= null && mFragment.get()!= null){
            mFragment.get().onDialogDecline();
        }
    }

    @Override
    protected Fragment createFragment() {
        InviteListFragment fragment = new InviteListFragment();
        mFragment = new WeakReference<>(fragment);
        // The new fragment is held by a local reference until it is returned, and the caller's
        // reference keeps it alive from then on.
        return fragment;
    }

    /**
     * Opens PrototypeChatActivity for the event's channel id. The channel name extra is added only
     * when the name is present, so the chat screen may receive just the id.
     */
    public void onEventMainThread(EventChatProviderAckChatRespondToInvite event){

        Intent i = new Intent(this, PrototypeChatActivity.class);
        i.putExtra("PrototypeChatActivity.channel", event.mChannelId);
        if (event.mChannelName != null) {
            i.putExtra("PrototypeChatActivity.channel_name", event.mChannelName);
        }
        startActivityForResult(i, 0);
    }

}
