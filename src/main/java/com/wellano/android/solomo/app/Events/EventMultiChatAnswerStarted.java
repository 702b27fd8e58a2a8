/*
 * Declares an empty class with no state.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatAnswerStarted {
}
