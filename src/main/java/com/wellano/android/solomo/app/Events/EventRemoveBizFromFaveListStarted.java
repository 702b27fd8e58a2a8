/*
 * Declares an empty class that holds no state.
 */
package com.wellano.android.solomo.app.Events;

public class EventRemoveBizFromFaveListStarted {
}
