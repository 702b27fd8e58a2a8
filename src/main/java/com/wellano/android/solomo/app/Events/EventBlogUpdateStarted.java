/*
 * Holds a single business id string, left null until a sender assigns one.
 */
package com.wellano.android.solomo.app.Events;

public class EventBlogUpdateStarted {
    public String                           mBusinessId;
}
