/*
 * Holds one public business id string, with no behavior of its own.
 */
package com.wellano.android.solomo.app.Events;

public class EventDestroyBlogStarted {
    public String mBusinessId;
}
