package com.wellano.android.solomo.app.Events;

// ----------------------------------------------------------------------------------------
// event: CommentOnPhotoStarted
// ----------------------------------------------------------------------------------------
public class EventCommentOnPhotoStarted {
}
