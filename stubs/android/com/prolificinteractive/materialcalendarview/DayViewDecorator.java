/*
 * Stand-in for material-calendarview 2.x's com.prolificinteractive.materialcalendarview.DayViewDecorator
 * (2.x is not served by any registry here).
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
