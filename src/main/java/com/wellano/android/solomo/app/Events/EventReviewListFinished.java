/*
 * Holds a success flag, a ModelReview list and a separately set int total that need not match the
 * list size.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelReview;

import java.util.ArrayList;

public class EventReviewListFinished {
    public boolean mFlagOK;

    public int total;

    public ArrayList<ModelReview> mReviews;
}
