package com.wellano.android.solomo.app.Events;

// ----------------------------------------------------------------------------------------
// event: CommentOnRatingStarted
// ----------------------------------------------------------------------------------------
public class EventCommentOnRatingStarted {
}
