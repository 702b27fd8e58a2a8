/*
 * Holds a single public error string and nothing else.
 */
package com.wellano.android.solomo.app.Events;

public class EventFeaturedError {
    public String mError;
}
