/*
 * Reports a deal redemption: a feedback string, the deal id and a success flag, all public fields
 * with Java defaults until the sender sets them.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: DealRedeemFinished
//------------------------------------------------------------------------------------------------------------------
public class EventDealRedeemFinished {
    public String                   mFeedback,
                                    mDealId;
    public boolean                  mFlagOK;
}
