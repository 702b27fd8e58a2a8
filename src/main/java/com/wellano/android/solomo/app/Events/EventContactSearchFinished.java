/*
 * Carries a contact search result: one ModelAddressBookContactIntegrated match, an error string
 * and a success flag.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;

public class EventContactSearchFinished {
    public ModelAddressBookContactIntegrated        mMatch;
    public String                                   mError;
    public boolean                                  mFlagOK;
}
