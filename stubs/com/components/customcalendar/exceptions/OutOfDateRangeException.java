// Stand-in for the modified custom calendar (com.components.customcalendar): a date outside the
// calendar's range.
package com.components.customcalendar.exceptions;

public class OutOfDateRangeException extends Exception {
}
