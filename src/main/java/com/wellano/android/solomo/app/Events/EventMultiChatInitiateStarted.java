/*
 * Holds one public business id string and nothing more.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatInitiateStarted {

    public String mBusinessId;

}
