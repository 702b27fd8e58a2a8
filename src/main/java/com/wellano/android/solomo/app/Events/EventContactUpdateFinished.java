/*
 * Reports a contact update: the contact's server id, the updated ModelAddressBookContactIntegrated
 * and a success flag.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;

//------------------------------------------------------------------------------------------------------------------
// event: ContactUpdateFinished
//------------------------------------------------------------------------------------------------------------------
public class EventContactUpdateFinished {
    /**
     * Kept apart from mUpdatedContact, so the id is still readable if that object is left null.
     */
    public String                                   mContactServerId;
    public ModelAddressBookContactIntegrated        mUpdatedContact;
    public boolean                                  mFlagOK;
}
