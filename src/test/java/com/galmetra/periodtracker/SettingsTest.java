/*
 * Tests the settings reached from the calendar menu. The notification switches schedule alarms at
 * noon, counted from the last marked start; the tests read these back through Robolectric's alarm
 * shadow and fire them to check the notifications. The feedback dialog fills in the account
 * address and hands on a mail intent, and without a network it only shows an error. The rate
 * dialog opens the store or closes for later, and the rating offer appears after a number of
 * launches and stops once the app is rated.
 */
package com.galmetra.periodtracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsTest extends AppTestBase {

    private static long noonAfter(Calendar start, int days) {
        // Works on a clone, so the caller's start day is not moved. For example, a start three
        // days ago plus 14 days gives noon eleven days from today, in local time.
        Calendar day = (Calendar) start.clone();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static List<Long> alarmTimes(ShadowAlarmManager alarms) {
        List<Long> times = new ArrayList<>();
        // Times come in the order the shadow lists its alarms, and the List.of comparisons below
        // depend on that order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        return times;
    }

    private static Dialog notificationSettingsAfterStart(MainActivity main, Calendar start) {
        // Marks the given day as a start before opening the notifications menu, so the alarms have
        // a start to count from.
        tapDay(start, R.id.button_calendar_day_add_menstruation);
        menu(main, R.id.menu_notifications);
        return dialog();
    }

    @Test
    public void remindersAreScheduledFromTheLastStartAndShown() throws Exception {
        MainActivity main = openCalendar();
        Calendar start = daysFromToday(-3);
        Dialog settings = notificationSettingsAfterStart(main, start);
        click(settings, R.id.settingsNotificationMenstruation);
        click(settings, R.id.settingsNotificationOvulation);

        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // The start is today minus three, so the alarms fall at noon eleven and twenty-five days
        // from today.
        assertEquals(List.of(noonAfter(start, 14), noonAfter(start, 28)), alarmTimes(alarms));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Idling the main looper after firing lets the work the alarms start run before the
        // notifications are read.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertEquals(string(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.contains(string(R.string.notification_ovulation)));
        assertTrue(texts.contains(string(R.string.notification_menstruation)));
        assertEquals(2, texts.size());
    }

    @Test
    public void remindersFollowTheStartTheSwitchesAndTheTime() throws Exception {
        MainActivity main = openCalendar();
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        Calendar start = daysFromToday(-3);
        Dialog settings = notificationSettingsAfterStart(main, start);
        click(settings, R.id.settingsNotificationDelayMenstruation);
        click(settings, R.id.settingsNotificationFertileDays);
        // The delay and fertile-days switches give start plus 11 and plus 29 days, that is, eight
        // and twenty-six days from today.
        assertEquals(List.of(noonAfter(start, 11), noonAfter(start, 29)), alarmTimes(alarms));

        Calendar earlier = daysFromToday(-13);
        // The same button tapped on the start again, then on a day thirteen days back, leaves only
        // the earlier start to count from, as the next check shows.
        tapDay(start, R.id.button_calendar_day_add_menstruation);
        tapDay(earlier, R.id.button_calendar_day_add_menstruation);
        // Earlier plus 29 is noon sixteen days from today; earlier plus 11 would be two days ago,
        // and no alarm is left for it.
        assertEquals(List.of(noonAfter(earlier, 29)), alarmTimes(alarms));

        click(settings, R.id.settingsNotificationDelayMenstruation);
        click(settings, R.id.settingsNotificationOvulation);
        // Turning delay off and ovulation on leaves earlier plus 14, noon tomorrow; the
        // fertile-days switch is still on, but its day has passed.
        assertEquals(List.of(noonAfter(earlier, 14)), alarmTimes(alarms));

        tapDay(earlier, R.id.button_calendar_day_add_menstruation);
        // Once the last start is taken away, every alarm is gone.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void feedbackMailsTheTextWithTheAccountAddressKnown() throws Exception {
        MainActivity main = openCalendar();
        shadowOf(AccountManager.get(main)).addAccount(new Account("jane@mail.example", "com.google"));
        menu(main, R.id.menu_feedback);
        AlertDialog feedback = (AlertDialog) dialog();
        EditText email = (EditText) feedback.findViewById(R.id.feedback_email);
        assertEquals("jane@mail.example", email.getText().toString());
        // The address is known, so its field is filled in but hidden.
        assertEquals(View.GONE, email.getVisibility());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Please add a weight chart");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work finish before the started activity is read.
        ShadowLooper.idleMainLooper();

        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser does.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the typed text, then a blank line, then the account address.
        assertEquals("Please add a weight chart\n\njane@mail.example", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackWithoutNetworkOnlySaysSo() throws Exception {
        MainActivity main = openCalendar();
        // With no active network, the dialog shows the connection error and hides the text field
        // and the send button.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(main, R.id.menu_feedback);
        AlertDialog feedback = (AlertDialog) dialog();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.connection_error).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_text).getVisibility());
        assertEquals(View.GONE, feedback.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void rateOpensTheStoreAndLaterCloses() throws Exception {
        MainActivity main = openCalendar();
        menu(main, R.id.menu_rate);
        Dialog rate = dialog();
        click(rate, R.id.buttonCancel);
        assertFalse(rate.isShowing());
        // Reads the first entry under the FirebaseAnalytics tag, so remind-later must be the first
        // such event logged in this test.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("rating=dialog_remind_later"));

        menu(main, R.id.menu_rate);
        rate = dialog();
        click(rate, R.id.buttonRate);
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=com.galmetra.periodtracker", shadowOf(main).getNextStartedActivity().getDataString());
        // Rating stores 1 under the rated-app key of the long settings.
        assertEquals(1L, (long) PinStore.longSettings.get(AppConstants.keyIsRatedApp));
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("label=settings_google_play"));
    }

    @Test
    public void ratingIsOfferedAfterSevenLaunchesUntilRated() throws Exception {
        // The loop makes daysInWeek - 1 launches with no rating dialog; the next launch is the one
        // that brings it.
        for (int launch = 1; launch < AppConstants.daysInWeek; launch++) {
            openCalendar();
        }
        assertNull(dialog());
        openCalendar();
        Dialog rate = dialog();
        assertTrue(rate.isShowing());

        click(rate, R.id.buttonRate);
        // Resetting keeps the final check from seeing the dialog that was just rated.
        ShadowDialog.reset();
        for (int launch = 0; launch < AppConstants.daysInWeek; launch++) {
            openCalendar();
        }
        assertNull(dialog());
    }
}
