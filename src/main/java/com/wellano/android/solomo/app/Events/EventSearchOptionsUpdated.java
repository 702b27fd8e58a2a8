/*
 * Declares an empty class with no fields.
 */
package com.wellano.android.solomo.app.Events;

public class EventSearchOptionsUpdated {
}
