/*
 * Static hooks that take chat channel info or a history-updated event. validateChatInfo reads list
 * index 2, so it needs at least three entries.
 */
package com.wellano.android.solomo.app;

import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatHistoryUpdated;

import java.util.ArrayList;

public class DebugCountIssue {

    public static void validateChatInfo(ArrayList<String> channelInfo){

        if (channelInfo.get(2).equals("319131")){

        }

    }

    public static void validateEvent(EventStickyChatProviderChatHistoryUpdated event){
    }

}
