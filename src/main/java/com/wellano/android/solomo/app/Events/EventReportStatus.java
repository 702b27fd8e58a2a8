/*
 * Declares an empty class with no fields to read.
 */
package com.wellano.android.solomo.app.Events;

public class EventReportStatus {
}
