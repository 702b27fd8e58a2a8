/*
 * Declares an empty class; instances differ only by type, not by data.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetCategoriesStarted {

}
