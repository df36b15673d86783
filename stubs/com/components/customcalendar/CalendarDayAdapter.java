// Stand-in for the modified custom calendar (com.components.customcalendar): the day cells of one
// month page, six weeks of TextViews that include the neighbouring months' days.
package com.components.customcalendar;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarDayAdapter {

    private static final int COLOR_TEXT = Color.parseColor("#212121");
    private static final int COLOR_OTHER_MONTH_TEXT = Color.parseColor("#BDBDBD");
    private static final int COLOR_DISABLED_TEXT = Color.parseColor("#9E9E9E");
    private static final int COLOR_DISABLED_BACKGROUND = Color.parseColor("#E0E0E0");
    private static final int COLOR_SELECTED_BACKGROUND = Color.parseColor("#1976D2");

    private final CalendarPageAdapter pageAdapter;
    private final Calendar pageDate;

    CalendarDayAdapter(CalendarPageAdapter pageAdapter, Calendar pageDate) {
        this.pageAdapter = pageAdapter;
        this.pageDate = pageDate;
    }

    /** Whether the day falls in the month this page shows. */
    public boolean isCurrentMonthDayCalendar(Calendar day) {
        return day.get(Calendar.YEAR) == pageDate.get(Calendar.YEAR)
                && day.get(Calendar.MONTH) == pageDate.get(Calendar.MONTH);
    }

    /** Fills the grid with six rows of seven day cells, each tagged "yyyy-MM-dd". */
    void fill(LinearLayout grid) {
        grid.removeAllViews();
        SimpleDateFormat tagFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = (Calendar) pageDate.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -offset);
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(grid.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 7; i++) {
                final Calendar cellDay = (Calendar) day.clone();
                TextView cell = new TextView(grid.getContext());
                cell.setText(String.valueOf(cellDay.get(Calendar.DAY_OF_MONTH)));
                cell.setTag(tagFormat.format(cellDay.getTime()));
                cell.setGravity(Gravity.CENTER);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        grid.getResources().getDisplayMetrics());
                cell.setPadding(0, padding, 0, padding);
                style(cell, cellDay);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pageAdapter.onDayClick((Calendar) cellDay.clone());
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Selected: white on blue; disabled: grey on light grey; other months: light grey text. */
    private void style(TextView cell, Calendar day) {
        if (pageAdapter.isSelected(day)) {
            cell.setBackgroundColor(COLOR_SELECTED_BACKGROUND);
            cell.setTextColor(Color.WHITE);
        } else if (pageAdapter.isDisabled(day)) {
            cell.setBackgroundColor(COLOR_DISABLED_BACKGROUND);
            cell.setTextColor(COLOR_DISABLED_TEXT);
        } else {
            cell.setBackgroundColor(Color.TRANSPARENT);
            cell.setTextColor(isCurrentMonthDayCalendar(day) ? COLOR_TEXT : COLOR_OTHER_MONTH_TEXT);
        }
    }
}
