/*
 * The calendar calls shouldDecorate for each visible day and applies decorate only to the days
 * that match. Every decorated day then draws the same Drawable instance.
 */
package com.bellator.nr3akom.Helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.LineBackgroundSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

/**
 * Marks the given days of a calendar with a small dot of the given drawable under the day's number.
 */
public class EventDecoratorNew implements DayViewDecorator {

    private final Drawable drawable;
    private final HashSet<CalendarDay> dates;

    public EventDecoratorNew(Context context, int drawableResId, Collection<CalendarDay> dates) {
        this.drawable = ContextCompat.getDrawable(context, drawableResId);
        // Copying into a HashSet gives constant-time lookups and merges duplicate days. Later
        // changes to the caller's collection do not reach this decorator.
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Matching relies on CalendarDay equality, which compares the year, month and day.
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new LineBackgroundSpan() {
            @Override
            public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                                       CharSequence text, int start, int end, int lineNumber) {
                // The dot sits centred under the text. For a 60-pixel line, the radius is 10 and
                // the dot spans 20 pixels, from bottom to bottom + 20.
                int radius = (bottom - top) / 6;
                int x = (left + right) / 2;
                // The bounds are set again before each draw because all spans share one Drawable.
                drawable.setBounds(x - radius, bottom, x + radius, bottom + 2 * radius);
                drawable.draw(canvas);
            }
        });
    }
}
