/*
 * Carries just the business id string, null unless the sender sets it.
 */
package com.wellano.android.solomo.app.Events;

public class EventCreateDealStarted {
    public String                       mBusinessId;
}
