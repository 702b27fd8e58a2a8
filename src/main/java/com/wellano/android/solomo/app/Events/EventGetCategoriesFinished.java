/*
 * Declares an empty class body with no state at all.
 */
package com.wellano.android.solomo.app.Events;

public class EventGetCategoriesFinished {

}
