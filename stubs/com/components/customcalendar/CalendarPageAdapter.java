// Stand-in for the modified custom calendar (com.components.customcalendar): the shown month
// page, its disabled days, the selected day and the last clicked day. Clicking a day only
// reports it; the caller selects it with addSelectedDay.
package com.components.customcalendar;

import android.widget.LinearLayout;

import com.components.customcalendar.listeners.OnDayClickListener;
import com.components.customcalendar.utils.SelectedDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarPageAdapter {

    private final LinearLayout grid;
    private final List<Calendar> disabledDays = new ArrayList<>();
    private Calendar pageDate;
    private CalendarDayAdapter dayAdapter;
    private SelectedDay selectedDay;
    private EventDay eventDay;
    private OnDayClickListener onDayClickListener;

    CalendarPageAdapter(LinearLayout grid) {
        this.grid = grid;
    }

    /** Records the last clicked day. */
    public void setEventDay(EventDay eventDay) {
        this.eventDay = eventDay;
    }

    public EventDay getEventDay() {
        return eventDay;
    }

    /** Makes the day the selected one (replacing any other) and shows it as selected. */
    public void addSelectedDay(SelectedDay selectedDay) {
        this.selectedDay = selectedDay;
        notifyDataSetChanged();
    }

    public CalendarDayAdapter getCalendarDayAdapter() {
        return dayAdapter;
    }

    SelectedDay getSelectedDay() {
        return selectedDay;
    }

    /** Shows the month of the given day; pageDate becomes its first day at midnight. */
    void setPageDate(Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        pageDate = first;
        dayAdapter = new CalendarDayAdapter(this, pageDate);
        notifyDataSetChanged();
    }

    Calendar getPageDate() {
        return pageDate;
    }

    void setDisabledDays(List<Calendar> days) {
        disabledDays.clear();
        disabledDays.addAll(days);
        notifyDataSetChanged();
    }

    void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    boolean isDisabled(Calendar day) {
        for (Calendar disabled : disabledDays) {
            if (isSameDay(disabled, day)) {
                return true;
            }
        }
        return false;
    }

    boolean isSelected(Calendar day) {
        return selectedDay != null && isSameDay(selectedDay.getCalendar(), day);
    }

    /** Called by a day cell: reports the day, enabled unless it is a disabled day. */
    void onDayClick(Calendar day) {
        if (onDayClickListener != null) {
            EventDay clicked = new EventDay(day);
            clicked.setEnabled(!isDisabled(day));
            onDayClickListener.onDayClick(clicked);
        }
    }

    void notifyDataSetChanged() {
        dayAdapter.fill(grid);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
