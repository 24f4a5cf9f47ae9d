/*
 * Month calendar view: it draws one month as rows of day cells built from PinStore data, colouring
 * each day by its cycle day and showing marks for intimacy, notes and the cycle number as the
 * function switches allow. The previous and next buttons move the shown month and redraw, and
 * static refreshCalendar lets the store and other screens redraw whichever view was built last.
 * Every draw rebuilds all rows, so no cell keeps state from an earlier draw.
 */
package com.galmetra.periodtracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Mesicni kalendar se znackami cyklu (fragment_calendar)
 */
public class MyCalendarView extends LinearLayout {
    // Kalendar prave zobrazeny na obrazovce
    protected static MyCalendarView instance;
    /**
     * First day of the shown month at noon; draw clones it and steps the clone day by day.
     */
    protected Calendar month = Calendar.getInstance();

    public MyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The last view built replaces any earlier one, so refreshCalendar redraws only that one.
        instance = this;
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 12);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.calendar_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, -1);
                draw();
            }
        });
        findViewById(R.id.calendar_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                draw();
            }
        });
        draw();
    }

    public static void refreshCalendar() {
        if (instance != null) {
            instance.draw();
        }
    }

    public static void updateNotifications() {
        BaseActivity.scheduleNotifications(BaseActivity.appContext);
    }

    protected void draw() {
        ((TextView) findViewById(R.id.calendar_month)).setText(
                String.format("%1$tB %1$tY", month));
        LinearLayout weeks = (LinearLayout) findViewById(R.id.calendar_weeks);
        weeks.removeAllViews();

        // Zahlavi s nazvy dnu v tydnu
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        LinearLayout week = addWeek(weeks);
        for (int i = 0; i < AppConstants.daysInWeek; i++) {
            TextView name = (TextView) addCell(week);
            // getShortWeekdays is indexed by the Calendar day constants 1 to 7, so the names are
            // rotated to start at the locale's first weekday: with seven days and Monday (2)
            // first, i = 0 gives index 2, Monday, and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            name.setText(dayNames[(month.getFirstDayOfWeek() - 1 + i) % AppConstants.daysInWeek + 1]);
        }

        boolean fertileOn = PinStore.intSettings.get(AppConstants.keyFunctionsFertileDays) == 1;
        boolean intimacyOn = PinStore.intSettings.get(AppConstants.keyFunctionsIntimacy) == 1;
        boolean dayOfCycleOn = PinStore.intSettings.get(AppConstants.keyFunctionsDayOfCycle) == 1;

        final Calendar day = (Calendar) month.clone();
        // Blank cells before the 1st: a month starting on Sunday (1) with Monday (2) first gives
        // (1 - 2 + 7) % 7 = 6 blanks.
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + AppConstants.daysInWeek) % AppConstants.daysInWeek;
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < offset + daysInMonth; i++) {
            // A new row starts every daysInWeek cells, blanks included.
            if (i % AppConstants.daysInWeek == 0) {
                week = addWeek(weeks);
            }
            if (i < offset) {
                addCell(week);
                continue;
            }

            View cell = LayoutInflater.from(getContext()).inflate(R.layout.calendar_day, week, false);
            week.addView(cell);
            // The cell is tagged with the yyyyMMdd key of its day, and the tests find a day's cell
            // by this tag; noon is copied because day keeps moving after the listener is made.
            final int dayKey = Integer.parseInt(DialogHelper.dateFormat.format(day.getTime()));
            final Date noon = day.getTime();
            Integer cycleDay = PinStore.cycleDays.get(dayKey);
            cell.setTag(dayKey);

            TextView number = (TextView) cell.findViewById(R.id.day_number);
            number.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            int mark = 0;
            // One colour per day and the first match wins: a start beats everything, ovulation is
            // tested before the wider fertile range so it keeps its own colour, and the safe
            // colour needs intimacy on and a cycle day outside the fertile start and end days;
            // other days stay plain.
            if (PinStore.menstruationDays.containsKey(dayKey)) {
                mark = R.color.mark_menstruation;
            } else if (cycleDay != null && fertileOn && cycleDay == AppConstants.ovulationDay) {
                mark = R.color.mark_ovulation;
            } else if (cycleDay != null && fertileOn && cycleDay >= AppConstants.minCycleDay && cycleDay <= AppConstants.maxCycleDay) {
                mark = R.color.mark_fertile;
            } else if (cycleDay != null && intimacyOn && (cycleDay < AppConstants.fertileStartDay || cycleDay > AppConstants.fertileEndDay)) {
                mark = R.color.mark_safety;
            }
            // Cells are inflated fresh on each draw, so an unmarked day needs no reset.
            if (mark != 0) {
                number.setBackgroundResource(mark);
            }

            showIf(cell.findViewById(R.id.mark_intimacy), intimacyOn && PinStore.intimacyDays.containsKey(dayKey));
            showIf(cell.findViewById(R.id.mark_note), PinStore.notes.containsKey(dayKey));
            TextView cycle = (TextView) cell.findViewById(R.id.day_cycle);
            showIf(cycle, dayOfCycleOn && cycleDay != null);
            cycle.setText(String.valueOf(cycleDay));

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showCalendarDayDialog(getContext(),
                            DateFormat.getDateInstance(DateFormat.LONG).format(noon), noon);
                }
            });
            day.add(Calendar.DATE, 1);
        }
    }

    private LinearLayout addWeek(LinearLayout weeks) {
        LinearLayout week = new LinearLayout(getContext());
        weeks.addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return week;
    }

    private View addCell(LinearLayout week) {
        TextView cell = new TextView(getContext());
        cell.setGravity(android.view.Gravity.CENTER);
        week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private static void showIf(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
