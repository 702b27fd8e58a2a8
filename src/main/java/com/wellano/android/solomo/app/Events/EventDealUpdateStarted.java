/*
 * Carries the business id string only, which is null unless the sender sets it.
 */
package com.wellano.android.solomo.app.Events;

public class EventDealUpdateStarted {
    public String                   mBusinessId;
}
