/*
 * Stand-in for material-calendarview 2.x's com.prolificinteractive.materialcalendarview.MaterialCalendarView
 * (2.x is not served by any registry here): one month at a time with arrows to the neighbouring months, a
 * tappable day that becomes the selected one and is reported to the listener, and the decorators' spans on
 * the days they decorate.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {
    private static final int SHOW_OTHER_MONTHS = 1;
    private static final int SELECTION_COLOR = 0xFF1565C0;

    private final TextView title;
    private final LinearLayout weeks;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private OnDateSelectedListener listener;
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selected;
    private int showOtherDates;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.addView(arrow("<", -1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(arrow(">", 1));
        addView(header);
        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        addView(weeks);
        showMonth();
    }

    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
        showMonth();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void addDecorators(DayViewDecorator... decorators) {
        Collections.addAll(this.decorators, decorators);
        showMonth();
    }

    public void invalidateDecorators() {
        showMonth();
    }

    private TextView arrow(String text, final int months) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        int padding = dp(12);
        arrow.setPadding(padding, padding, padding, padding);
        arrow.setOnClickListener(v -> {
            month = month.plusMonths(months);
            showMonth();
        });
        return arrow;
    }

    private void showMonth() {
        title.setText(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
        weeks.removeAllViews();
        LinearLayout names = row();
        for (int i = 0; i < 7; i++) {
            TextView name = cell();
            name.setText(DayOfWeek.SUNDAY.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Weeks here always start on Sunday, whereas the library by default takes the first day of
        // the week from the locale. The value mod 7 is the number of days back to that Sunday: a
        // month that starts on a Wednesday (value 3) starts the grid 3 days earlier.
        LocalDate day = month.minusDays(month.getDayOfWeek().getValue() % 7);
        for (int week = 0; week < 6; week++) {
            LinearLayout row = row();
            for (int i = 0; i < 7; i++, day = day.plusDays(1))
                row.addView(dayView(day), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        weeks.addView(row);
        return row;
    }

    private TextView cell() {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, dp(8), 0, dp(8));
        return cell;
    }

    private TextView dayView(LocalDate date) {
        TextView view = cell();
        boolean inMonth = date.getMonth() == month.getMonth();
        // Only the SHOW_OTHER_MONTHS bit is read. The library's other flags, such as
        // SHOW_OUT_OF_RANGE and SHOW_DECORATED_DISABLED, have no effect in this stub.
        if (!inMonth && (showOtherDates & SHOW_OTHER_MONTHS) == 0)
            return view;
        final CalendarDay day = CalendarDay.from(date);
        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : decorators)
            if (decorator.shouldDecorate(day))
                decorator.decorate(facade);
        view.setText(facade.apply(String.valueOf(date.getDayOfMonth())));
        if (!inMonth) {
            view.setTextColor(Color.LTGRAY);
            return view;
        }
        if (day.equals(selected)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(SELECTION_COLOR);
            view.setBackground(circle);
            view.setTextColor(Color.WHITE);
        }
        view.setOnClickListener(v -> {
            selected = day;
            showMonth();
            if (listener != null)
                listener.onDateSelected(this, day, true);
        });
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
