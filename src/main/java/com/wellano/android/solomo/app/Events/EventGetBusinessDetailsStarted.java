/*
 * Holds one public business id string and nothing else.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetBusinessDetailsStarted {
    public String mBusinessId;
}
