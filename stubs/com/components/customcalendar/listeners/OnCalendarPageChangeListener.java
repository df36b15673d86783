// Stand-in for the modified custom calendar (com.components.customcalendar): told when the shown
// month changes.
package com.components.customcalendar.listeners;

public interface OnCalendarPageChangeListener {
    void onChange();
}
