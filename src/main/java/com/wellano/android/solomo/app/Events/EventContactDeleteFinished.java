/*
 * Reports a contact deletion with the contact's server id and a success flag, so a receiver can
 * match the result to one contact.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: ContactDeleteFinished
//------------------------------------------------------------------------------------------------------------------
public class EventContactDeleteFinished {
    public String                   mContactServerId;
    public boolean                  mFlagOK;
}
