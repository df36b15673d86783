// Stand-in for the modified custom calendar (com.components.customcalendar): a month calendar
// with a header (previous arrow, month, next arrow), a row of weekday names and a grid of day
// cells, all built in code. The arrows are tagged "previous" and "next", the day cells
// "yyyy-MM-dd".
package com.components.customcalendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.components.customcalendar.exceptions.OutOfDateRangeException;
import com.components.customcalendar.listeners.OnCalendarPageChangeListener;
import com.components.customcalendar.listeners.OnDayClickListener;
import com.components.customcalendar.utils.DateUtils;
import com.components.customcalendar.utils.SelectedDay;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    private final TextView monthLabel;
    private final CalendarPageAdapter pageAdapter;
    private OnCalendarPageChangeListener onPreviousPageChangeListener;
    private OnCalendarPageChangeListener onForwardPageChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = arrow(context, "\u2039", "previous");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(-1, onPreviousPageChangeListener);
            }
        });
        monthLabel = new TextView(context);
        monthLabel.setGravity(Gravity.CENTER);
        monthLabel.setTextColor(Color.BLACK);
        monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        TextView next = arrow(context, "\u203A", "next");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(1, onForwardPageChangeListener);
            }
        });
        header.addView(previous);
        header.addView(monthLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setText(names[(firstDayOfWeek - 1 + i) % 7 + 1]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.DKGRAY);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pageAdapter = new CalendarPageAdapter(grid);
        showPage(DateUtils.getCalendar());
    }

    /** Shows the date's month and selects the date. No range is set, so every date fits. */
    public void setDate(Calendar date) throws OutOfDateRangeException {
        showPage(date);
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        pageAdapter.addSelectedDay(new SelectedDay(day));
    }

    /** A copy of the selected day, or null if none is selected. */
    public Calendar getSelectedDate() {
        SelectedDay selected = pageAdapter.getSelectedDay();
        return selected == null ? null : (Calendar) selected.getCalendar().clone();
    }

    /** A copy of the first day of the shown month, at midnight. */
    public Calendar getCurrentPageDate() {
        return (Calendar) pageAdapter.getPageDate().clone();
    }

    /** Replaces the disabled days; they are shown greyed and reported as not enabled. */
    public void setDisabledDays(List<Calendar> disabledDays) {
        pageAdapter.setDisabledDays(disabledDays);
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        pageAdapter.setOnDayClickListener(onDayClickListener);
    }

    public void setOnPreviousPageChangeListener(OnCalendarPageChangeListener listener) {
        this.onPreviousPageChangeListener = listener;
    }

    public void setOnForwardPageChangeListener(OnCalendarPageChangeListener listener) {
        this.onForwardPageChangeListener = listener;
    }

    public CalendarPageAdapter getCalendarPageAdapter() {
        return pageAdapter;
    }

    private void changePage(int months, OnCalendarPageChangeListener listener) {
        Calendar page = getCurrentPageDate();
        page.add(Calendar.MONTH, months);
        showPage(page);
        if (listener != null) {
            listener.onChange();
        }
    }

    private void showPage(Calendar day) {
        pageAdapter.setPageDate(day);
        String month = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(day.getTime());
        monthLabel.setText(month.substring(0, 1).toUpperCase(Locale.getDefault()) + month.substring(1));
    }

    private static TextView arrow(Context context, String text, String tag) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setTag(tag);
        arrow.setTextColor(Color.BLACK);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        arrow.setPadding(padding, padding / 2, padding, padding / 2);
        arrow.setClickable(true);
        return arrow;
    }
}
