/*
 * Field-less marker class, so only its type carries any meaning.
 */
package com.wellano.android.solomo.app.Events;

public class EventUserAccountCreateStarted {
}
