/*
 * Declares CreateEventActivity as an empty class with no fields or methods.
 */
package com.wellano.android.solomo.app.Activities;

public class CreateEventActivity {
}
