/*
 * Declares an empty class with no fields or methods.
 */
package com.wellano.android.solomo.app.Events;

public class EventMultiChatHistoryStarted {

}
