// Stand-in for the modified custom calendar (com.components.customcalendar): a selected day and
// the view the caller associates with it.
package com.components.customcalendar.utils;

import android.view.View;

import java.util.Calendar;

public class SelectedDay {

    private final Calendar calendar;
    private View view;

    public SelectedDay(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
