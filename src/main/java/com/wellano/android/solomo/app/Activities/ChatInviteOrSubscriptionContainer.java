package com.wellano.android.solomo.app.Activities;

import com.wellano.android.solomo.app.Models.ModelChatInvite;

import java.util.ArrayList;

/**
 * A container for either a subscription of Strings
 * as the ArrayList version of channel registrations
 * or a ModelChatInvite object which we attempt to
 * use as a quasi channel registration
 */
public class ChatInviteOrSubscriptionContainer {

    private ArrayList<String> mChat;
    private ModelChatInvite mInvite;
    /**
     * Exactly one of mChat and mInvite is set: each setter nulls the other and sets this flag to
     * match.
     */
    private boolean flagIsChat; // toggles if the data is a chat room ordinarily subscribed to

    public boolean isChat() {
        return flagIsChat;
    }

    public void setChat(ArrayList<String> inputMCS) {
        this.mChat = inputMCS;
        this.mInvite = null;
        flagIsChat = true;
    }

    public void setInvite(ModelChatInvite inputInvite) {
        mChat = null;
        mInvite= inputInvite;
        flagIsChat = false;
    }

    public ArrayList<String> getChat() {
        return mChat;
    }

    public ModelChatInvite getInvite() {
        return mInvite;
    }
}
