/*
 * Bundles an analytics result for one business: a success flag, one integer chat total and many
 * JSONArray series. All are public fields with no logic, so whoever builds the event fills them
 * and whoever receives it reads them directly.
 */
package com.wellano.android.solomo.app.Events;

import org.json.JSONArray;

public class EventAnalyticsRequestFinished {
    public String                           mBusinessId;
    /**
     * Defaults to false, so an event whose flag is never set reads as not OK.
     */
    public boolean                          mFlagOK;
    /**
     * Plain int, so it is 0 both when no chats were counted and when it was never assigned.
     */
    public int                              mChatTotal;
    /**
     * Each array defaults to null, so reading an array that was never filled in throws a
     * NullPointerException unless it is checked first.
     */
    public JSONArray                        mDeals,
                                            mEvents,
                                            mLabels,
                                            mMobileImpressions,
                                            mMobileVisits,
                                            mPhotos,
                                            mProducts,
                                            mChatBizShares,
                                            mChatBlogShares,
                                            mChatCustomerMessages,
                                            mChatDealShares,
                                            mChatEmployeeMessages,
                                            mChatEventShares,
                                            mChatRatingShares,
                                            mChatRoutingAnswers,
                                            mChatRoutingRequests,
                                            mChatRoutingUnanswered,
                                            mChatPhotoShares,
                                            mInChatBizViews,
                                            mInChatBlogViews,
                                            mInChatDealViews,
                                            mInChatEventViews,
                                            mInChatRatingViews,
                                            mInChatPhotoViews,
                                            mWebImpressions,
                                            mWebVisits;
}
