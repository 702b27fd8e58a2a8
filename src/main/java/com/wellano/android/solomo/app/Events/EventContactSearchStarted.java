/*
 * Acts as a bare signal; its single int field is package-private, so code outside this package
 * sees no data.
 */
package com.wellano.android.solomo.app.Events;

//------------------------------------------------------------------------------------------------------------------
// event: ContactSearchStarted
//------------------------------------------------------------------------------------------------------------------
public class EventContactSearchStarted {
    int         dummy;
}
