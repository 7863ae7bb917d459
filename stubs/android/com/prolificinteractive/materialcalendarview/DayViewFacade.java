/*
 * Stand-in for material-calendarview 2.x's com.prolificinteractive.materialcalendarview.DayViewFacade
 * (2.x is not served by any registry here): collects the spans decorators put on a day's number.
 */
package com.prolificinteractive.materialcalendarview;

import android.text.SpannableString;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {
    private final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    public void addSpan(Object span) {
        spans.add(span);
    }

    CharSequence apply(String text) {
        SpannableString spannable = new SpannableString(text);
        for (Object span : spans)
            spannable.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
