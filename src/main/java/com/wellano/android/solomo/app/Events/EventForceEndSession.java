/*
 * Declares an empty class with no fields, so only its type carries meaning.
 */
package com.wellano.android.solomo.app.Events;

public class EventForceEndSession {
}
