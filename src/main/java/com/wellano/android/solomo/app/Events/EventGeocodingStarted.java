/*
 * Declares an empty class; only its type can carry information.
 */
package com.wellano.android.solomo.app.Events;

public class EventGeocodingStarted {
}
