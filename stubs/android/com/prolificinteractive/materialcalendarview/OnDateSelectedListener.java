/*
 * Stand-in for material-calendarview 2.x's com.prolificinteractive.materialcalendarview.OnDateSelectedListener
 * (2.x is not served by any registry here).
 */
package com.prolificinteractive.materialcalendarview;

import android.support.annotation.NonNull;

public interface OnDateSelectedListener {
    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
