/*
 * Reports a business claim outcome with a description string and a success flag, both public and
 * unset by default.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessClaimFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessClaimFinished {
    public String                   mDescription;
    public boolean                  mFlagOK;
}
