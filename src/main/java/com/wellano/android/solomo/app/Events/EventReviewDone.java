/*
 * Holds review text, subject id and type strings, an int rating and a success flag.
 */
package com.wellano.android.solomo.app.Events;

public class EventReviewDone {

    public String mReview;
    public String mReviewSubjectId;
    public String mReviewSubjectType;
    public int mRating;
    public boolean flagOK;
}
