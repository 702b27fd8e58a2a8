/*
 * Declares an empty class whose only content is its type.
 */
package com.wellano.android.solomo.app.Events;

public class EventGoogleSearchStarted {

}
