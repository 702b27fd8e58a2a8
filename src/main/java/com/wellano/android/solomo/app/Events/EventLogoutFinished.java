/*
 * Holds only a package-private int that defaults to zero.
 */
package com.wellano.android.solomo.app.Events;

public class EventLogoutFinished {
    int dummy;
}
