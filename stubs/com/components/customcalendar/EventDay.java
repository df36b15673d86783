// Stand-in for the modified custom calendar (com.components.customcalendar): a clicked day, and
// whether it is enabled (not among the disabled days).
package com.components.customcalendar;

import java.util.Calendar;

public class EventDay {

    private final Calendar calendar;
    private boolean enabled = true;

    public EventDay(Calendar day) {
        this.calendar = day;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
