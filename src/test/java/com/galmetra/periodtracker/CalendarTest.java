/*
 * Calendar tests that drive the app through its screens: paging months, marking menstruation
 * starts and checking cycle colours and numbers, the day dialog's titles, refusal of future days,
 * notes edited through UpdateNoteActivity, and the function switches. Marks are read as the colour
 * of a day number's background, found through the cell's tag, and several checks repeat after
 * restartApp to show what was saved.
 */
package com.galmetra.periodtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class CalendarTest extends AppTestBase {

    private static Calendar dayOfLastMonth(int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        // Anchoring on the 1st before stepping back keeps the month step independent of today's
        // day of month.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }

    /** The colour that marks the day on the calendar, 0 for none. */
    private static int mark(Calendar day) {
        Drawable background = cell(day).findViewById(R.id.day_number).getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static int visibility(Calendar day, int markId) {
        return cell(day).findViewById(markId).getVisibility();
    }

    private static String cycleDay(Calendar day) {
        return ((TextView) cell(day).findViewById(R.id.day_cycle)).getText().toString();
    }

    private static String dayTitle(Calendar day) {
        cell(day).performClick();
        return text(dialog(), R.id.dialog_title);
    }

    @Test
    public void startOpensThisMonthAndPagesThroughMonths() throws Exception {
        MainActivity main = openCalendar();
        TextView month = (TextView) main.findViewById(R.id.calendar_month);
        assertEquals(String.format("%1$tB %1$tY", Calendar.getInstance()), month.getText().toString());
        // The first Analytics log entry shows the calendar fragment reported as a screen.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("screen=CalendarFragment"));

        main.findViewById(R.id.calendar_next).performClick();
        // Going back today's day of month lands on the last day of the previous month, and 40 days
        // on from there always falls in the next month: when this month has 31 days it is the 9th,
        // with 28 days the 12th.
        assertEquals(String.format("%1$tB %1$tY", daysFromToday(0 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 40)),
                month.getText().toString());
        main.findViewById(R.id.calendar_previous).performClick();
        main.findViewById(R.id.calendar_previous).performClick();
        assertEquals(String.format("%1$tB %1$tY", dayOfLastMonth(1)), month.getText().toString());
    }

    @Test
    public void menstruationStartMarksItsCycleAndSurvivesARestart() throws Exception {
        openCalendar();
        // A start on the 1st of last month makes that day cycle day 1; the test expects the 7th to
        // be safe, the 9th plain, the 12th fertile, the 15th ovulation and the 22nd safe again.
        tapDay(dayOfLastMonth(1), R.id.button_calendar_day_add_menstruation);

        assertEquals(color(R.color.mark_menstruation), mark(dayOfLastMonth(1)));
        assertEquals(color(R.color.mark_safety), mark(dayOfLastMonth(7)));
        assertEquals(0, mark(dayOfLastMonth(9)));
        assertEquals(color(R.color.mark_fertile), mark(dayOfLastMonth(12)));
        assertEquals(color(R.color.mark_ovulation), mark(dayOfLastMonth(15)));
        assertEquals(color(R.color.mark_safety), mark(dayOfLastMonth(22)));
        assertEquals("15", cycleDay(dayOfLastMonth(15)));

        // After a restart the marks come back from SharedPreferences alone.
        restartApp();
        openCalendar();
        assertEquals(color(R.color.mark_ovulation), mark(dayOfLastMonth(15)));
        // A second start on the 20th ends the first cycle on the 19th as day 19; the 20th is day 1
        // again, and as the last start it numbers 28 days, so 27 days on is day 28 and the next
        // day has no number.
        tapDay(dayOfLastMonth(20), R.id.button_calendar_day_add_menstruation);
        assertEquals("19", cycleDay(dayOfLastMonth(19)));
        assertEquals("1", cycleDay(dayOfLastMonth(20)));
        Calendar afterCycle = dayOfLastMonth(20);
        afterCycle.add(Calendar.DATE, 27);
        assertEquals("28", cycleDay(afterCycle));
        afterCycle.add(Calendar.DATE, 1);
        assertEquals(View.GONE, visibility(afterCycle, R.id.day_cycle));

        // Tapping the same button on a start removes it; with both starts gone no cycle days
        // remain, so the 15th loses its colour and its number.
        tapDay(dayOfLastMonth(20), R.id.button_calendar_day_add_menstruation);
        tapDay(dayOfLastMonth(1), R.id.button_calendar_day_add_menstruation);
        assertEquals(0, mark(dayOfLastMonth(15)));
        assertEquals(View.GONE, visibility(dayOfLastMonth(15), R.id.day_cycle));
    }

    @Test
    public void dayDialogGivesTheDayOfTheCycleAndTheChanceOfPregnancy() throws Exception {
        openCalendar();
        tapDay(dayOfLastMonth(1), R.id.button_calendar_day_add_menstruation);

        // The day dialog joins the cycle day and a pregnancy chance line, with the menstruation
        // text first on a start; the test expects chance 1 on days 1 and 18, 2 on day 12 and 3 on
        // day 15.
        assertEquals(string(R.string.menstruation) + ". " + string(R.string.dialog_title_cycle, 1) + "\n"
                + string(R.string.dialog_title_cycle_pregnance1), dayTitle(dayOfLastMonth(1)));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dialog_title_secondary).getVisibility());
        assertEquals(string(R.string.dialog_title_cycle, 12) + "\n" + string(R.string.dialog_title_cycle_pregnance2),
                dayTitle(dayOfLastMonth(12)));
        assertEquals(string(R.string.dialog_title_cycle, 15) + "\n" + string(R.string.dialog_title_cycle_pregnance3),
                dayTitle(dayOfLastMonth(15)));
        assertEquals(string(R.string.dialog_title_cycle, 18) + "\n" + string(R.string.dialog_title_cycle_pregnance1),
                dayTitle(dayOfLastMonth(18)));

        Calendar before = dayOfLastMonth(1);
        before.add(Calendar.DATE, -1);
        // The day before the first start has no cycle day, so the second title line is hidden.
        dayTitle(before);
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_title_secondary).getVisibility());
    }

    @Test
    public void futureDayIsRefusedAndIntimacyToggles() throws Exception {
        openCalendar();
        Calendar tomorrow = daysFromToday(1);
        // Tomorrow is refused for both a start and intimacy with the same toast; reset clears it
        // so the second check sees a new toast.
        tapDay(tomorrow, R.id.button_calendar_day_add_menstruation);
        assertEquals(string(R.string.alert_choose_future_day), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tapDay(tomorrow, R.id.button_calendar_day_add_intimacy);
        assertEquals(string(R.string.alert_choose_future_day), ShadowToast.getTextOfLatestToast());
        assertTrue(PinStore.menstruationDays.isEmpty() && PinStore.intimacyDays.isEmpty());

        Calendar today = daysFromToday(0);
        // The intimacy button toggles: the first press marks today, then the dialog labels it as
        // remove and a second press clears the mark.
        tapDay(today, R.id.button_calendar_day_add_intimacy);
        assertEquals(View.VISIBLE, visibility(today, R.id.mark_intimacy));
        cell(today).performClick();
        assertEquals(string(R.string.remove_intimacy), text(dialog(), R.id.button_calendar_day_add_intimacy));
        click(dialog(), R.id.button_calendar_day_add_intimacy);
        assertEquals(View.GONE, visibility(today, R.id.mark_intimacy));
    }

    @Test
    public void noteIsWrittenChangedAndCleared() throws Exception {
        MainActivity main = openCalendar();
        Calendar day = dayOfLastMonth(7);
        tapDay(day, R.id.button_calendar_day_add_note);
        // The note button starts UpdateNoteActivity from MainActivity, so follow(main) builds it
        // with the day extra.
        UpdateNoteActivity note = (UpdateNoteActivity) follow(main);
        ((EditText) note.findViewById(R.id.note_text)).setText("Headache");
        note.findViewById(R.id.note_save).performClick();
        assertTrue(note.isFinishing());
        // Saving calls refreshCalendar, so the note mark already shows.
        assertEquals(View.VISIBLE, visibility(day, R.id.mark_note));

        cell(day).performClick();
        Dialog dialog = dialog();
        // With a note present the button reads as edit, and the activity opens with the saved
        // text.
        assertEquals(string(R.string.edit_note), text(dialog, R.id.button_calendar_day_add_note));
        click(dialog, R.id.button_calendar_day_add_note);
        note = (UpdateNoteActivity) follow(main);
        EditText field = (EditText) note.findViewById(R.id.note_text);
        assertEquals("Headache", field.getText().toString());
        field.setText("Headache, tired");
        note.findViewById(R.id.note_save).performClick();
        assertEquals("Headache, tired", PinStore.notes.get(key(day)));

        tapDay(day, R.id.button_calendar_day_add_note);
        note = (UpdateNoteActivity) follow(main);
        ((EditText) note.findViewById(R.id.note_text)).setText("");
        note.findViewById(R.id.note_save).performClick();
        assertEquals(View.GONE, visibility(day, R.id.mark_note));
    }

    @Test
    public void switchedOffFunctionsLeaveTheCalendarTheDayDialogAndTheHelp() throws Exception {
        MainActivity main = openCalendar();
        tapDay(dayOfLastMonth(1), R.id.button_calendar_day_add_menstruation);
        tapDay(dayOfLastMonth(2), R.id.button_calendar_day_add_intimacy);
        // On a fresh install the help dialog shows the ovulation and safe-day rows.
        menu(main, R.id.menu_help);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.row_ovulation).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.row_safety_days).getVisibility());

        menu(main, R.id.menu_functions);
        Dialog settings = dialog();
        // Each click switches a function off here; setIntSetting saves it and redraws the
        // calendar, so the marks below change at once.
        click(settings, R.id.settingsFunctionSwitchFertile);
        click(settings, R.id.settingsFunctionSwitchIntimacy);
        click(settings, R.id.settingsFunctionSwitchDayOfCycle);

        // No switch gates the menstruation colour, while the safe, ovulation, intimacy and
        // cycle-number marks go, and the day dialog and help hide their matching parts.
        assertEquals(color(R.color.mark_menstruation), mark(dayOfLastMonth(1)));
        assertEquals(0, mark(dayOfLastMonth(7)));
        assertEquals(0, mark(dayOfLastMonth(15)));
        assertEquals(View.GONE, visibility(dayOfLastMonth(2), R.id.mark_intimacy));
        assertEquals(View.GONE, visibility(dayOfLastMonth(15), R.id.day_cycle));
        cell(dayOfLastMonth(3)).performClick();
        assertEquals(View.GONE, dialog().findViewById(R.id.button_calendar_day_add_intimacy).getVisibility());
        menu(main, R.id.menu_help);
        assertEquals(View.GONE, dialog().findViewById(R.id.row_ovulation).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.row_fertile_day).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.row_intimacy).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.row_safety_days).getVisibility());

        // Switch states are saved, so after a restart fertile is still off until clicked on again,
        // which brings back the ovulation colour on the 15th.
        restartApp();
        main = openCalendar();
        menu(main, R.id.menu_functions);
        click(dialog(), R.id.settingsFunctionSwitchFertile);
        assertEquals(color(R.color.mark_ovulation), mark(dayOfLastMonth(15)));
        // The icons item opens the same help dialog, titled with its own menu title.
        menu(main, R.id.menu_icons);
        assertEquals(string(R.string.menu_icons), text(dialog(), R.id.dialog_title));
    }
}
