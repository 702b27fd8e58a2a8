/*
 * Carries business search results: a ModelBusiness list, counts, search terms, server time and a
 * success flag, plus two class constants next to the per-event fields.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelBusiness;

import java.util.ArrayList;

public class EventBusinessSearchFinished {
    //----------------------------------------------------------------------------------------
    // message parameters:
    //----------------------------------------------------------------------------------------
    public String                              mClass;
    /**
     * Being static and final, these two index values (0 and 1) belong to the class rather than to
     * each event, and cannot change.
     */
    public static final int                    mIndexSearchQuery = 0;
    public static final int                    mIndexSearchLocation = 1;
    public ArrayList<ModelBusiness>            mBusinesses;
    /**
     * mTotalMatches is a separate int, not computed from mBusinesses, so it can differ from the
     * list size.
     */
    public int                                 mStarterCode,
                                               mTotalMatches;
    public boolean                             mFlagOK;
    public String[]                       mSearchTerms;
    public long                           mServerTime;
}
