/*
 * Reports whether a chat user delete succeeded through one boolean, which is false unless the
 * sender sets it.
 */
package com.wellano.android.solomo.app.Events;

public class EventChatProviderDeleteUserRequestFinish {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public boolean                          mOKFlag;
}
