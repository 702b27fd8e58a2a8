/*
 * Reports a business update result: a success flag, a ModelBusiness, a business id and a failure
 * message, all public.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelBusiness;

//------------------------------------------------------------------------------------------------------------------
// event:  BusinessUpdateFinished
//------------------------------------------------------------------------------------------------------------------
public class EventBusinessUpdateFinished {
    public boolean                  mFlagOK;
    public ModelBusiness            mBusiness;
    /**
     * mBusinessId is stored separately from mBusiness, so it stays available even when mBusiness
     * is left null.
     */
    public String                   mBusinessId,
                                    mFailureMessage;
}
