/*
 * Declares an empty class with no fields or methods.
 */
package com.quatefen.sdk_common.calendar.lunar;

public class CalendarMarker {
}
