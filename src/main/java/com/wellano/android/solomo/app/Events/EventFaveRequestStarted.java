/*
 * Holds one public business id string with no behavior.
 */
package com.wellano.android.solomo.app.Events;

public class EventFaveRequestStarted {
    public String mBusinessId;
}
