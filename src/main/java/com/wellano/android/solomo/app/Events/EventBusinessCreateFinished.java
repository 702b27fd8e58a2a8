/*
 * Reports a business creation outcome: feedback text, the business id and a success flag.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessCreateFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessCreateFinished {
    /**
     * Both strings default to null, so the id is only usable once the sender assigns it.
     */
    public String               mFeedback,
                                mBusinessId;
    public boolean              mFlagOK;
}
