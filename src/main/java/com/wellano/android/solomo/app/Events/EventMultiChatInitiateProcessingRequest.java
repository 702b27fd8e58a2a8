/*
 * Holds a business id and the mAuxInfo string, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatInitiateProcessingRequest {

    public String mBusinessId;

    public String mAuxInfo;

}
