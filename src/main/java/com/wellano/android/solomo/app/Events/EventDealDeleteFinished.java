/*
 * Reports a deal deletion with the business id, the deal id and a success flag, so a receiver can
 * locate the removed deal under its business.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: DeleteDealFinished
//------------------------------------------------------------------------------------------------------------------
public class EventDealDeleteFinished {
    public String                   mBusinessId,
                                    mDealId;
    public boolean                  mFlagOK;
}
