package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

/**
 * Requests that several screens share. Each one starts a service; the answer comes back as the
 * service's event (EventMultiChatInitiateFinished, the business details events).
 */
public class FragmentUtility {

    /**
     * Asks for a chat with the concierge (business SolomoApiConstant.CONCIERGE_BUSINESS_ID) for the
     * signed-in user; callers check that the "id" preference is set.
     */
    public void requestConcierge(Context context) {
        requestConcierge(context, null, null);
    }

    /**
     * The same, about an object (for example an event): objectId and objectType are sent along
     * when objectId is not null.
     */
    public void requestConcierge(Context context, String objectId, String objectType) {
        // Both values are read on every call, so a sign-in since the last request is used.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("id", null);
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("remember_token", null);
        ChatServerIntentService.startActionCustomerMultichatInitiate(context, token, userId,
                SolomoApiConstant.CONCIERGE_BUSINESS_ID, objectId, objectType);
    }

    /**
     * Fetches a business that is not stored locally, with the session token when there is one.
     */
    public void getBusinessDetails(Context context, String businessId) {
        // A null token is passed when signed out.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("remember_token", null);
        BusinessIntentService.startActionGetBusinessDetails(context, businessId, token);
    }
}
