/*
 * Carries a deal list result: a ModelDeal list, a success flag named mFlagOk, and an int total.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelDeal;

import java.util.ArrayList;

//------------------------------------------------------------------------------------------------------------------
// event: DealListFinished
//------------------------------------------------------------------------------------------------------------------
public class EventDealListFinished {
    public ArrayList<ModelDeal>     mDeals;
    public boolean                  mFlagOk;
    /**
     * Held separately from mDeals, so it need not equal the list's size.
     */
    public int                      total;
}
