/*
 * Carries only the public business id string, which is null unless the sender sets it.
 */
package com.wellano.android.solomo.app.Events;

public class EventBlogCreateStarted {
    public String                           mBusinessId;
}
