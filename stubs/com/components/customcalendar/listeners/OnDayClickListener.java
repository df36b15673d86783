// Stand-in for the modified custom calendar (com.components.customcalendar): told when a day
// cell is clicked.
package com.components.customcalendar.listeners;

import com.components.customcalendar.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
