/*
 * Common base of the app's screens. onCreate sets up per-process state once (application context,
 * analytics objects, PinStore data) and asks RemoteConfig to refresh, so subclasses that call
 * super.onCreate first can read PinStore at once. It also shows the PIN keypad, lets a back press
 * open a promo dialog instead of leaving, and turns the latest menstruation start into noon alarms
 * that NotificationReceiver shows.
 */
package com.galmetra.periodtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * Spolecny zaklad obrazovek aplikace
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set on every onCreate and read by static code with no context of its own, such as
     * MyCalendarView.updateNotifications.
     */
    public static Context appContext;
    protected PinPadController pinPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        if (DialogHelper.analyticsTracker == null) {
            DialogHelper.analyticsTracker = new Tracker();
            DialogHelper.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        // A null prefs means PinStore.load has not run in this process; every read of a PinStore
        // map needs it.
        if (PinStore.prefs == null) {
            PinStore.load(appContext);
        }
        RemoteConfig.refreshIfNeeded(appContext);
    }

    // Klavesnice pro zadani PIN (mode: 1 - novy PIN, 2 - opakovani, 999 - zadani pri spusteni)
    protected void showPinPad(int mode, int titleId) {
        setContentView(R.layout.activity_pin);
        setTitle(titleId);
        pinPad = new PinPadController(this, R.id.pin_keyboard, R.xml.pin_keyboard, R.id.pin_dots);
        // Both setters are static, so style and mode apply to the whole class; they are set before
        // createDots.
        PinPadController.setDotStyle(R.style.pinDot);
        PinPadController.setMode(mode);
        pinPad.createDots();
    }

    @Override
    public void onBackPressed() {
        // While the promo may be shown, back opens it and the screen stays; otherwise back acts as
        // usual.
        if (RemoteConfig.isAdsEnabled() && RemoteConfig.canShowAd(2)) {
            DialogHelper.showPromoAppDialog(this, 2);
        } else {
            super.onBackPressed();
        }
    }

    // Co obrazovka udela po zavreni promo dialogu
    public void onPromoDialogClosed() {
    }

    // Naplanovani upozorneni od posledniho zacatku menstruace, v poledne daneho dne
    public static void scheduleNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String[] flags = {AppConstants.keyNotificationMenstruation, AppConstants.keyNotificationDelayMenstruation,
                AppConstants.keyNotificationFertileDays, AppConstants.keyNotificationOvulation};
        // Days to add to the last start, which is cycle day 1: ovulationDay - 1 lands on the
        // ovulation day, minCycleDay - 1 on the first fertile day, and defaultPeriodLength on the
        // day after the last numbered cycle day; the delay reminder follows a day later.
        int[] daysAfterStart = {AppConstants.defaultPeriodLength, AppConstants.defaultPeriodLength + 1,
                AppConstants.minCycleDay - 1, AppConstants.ovulationDay - 1};

        for (int type = 0; type < flags.length; type++) {
            // The index serves as request code and extra, giving each type its own PendingIntent
            // and choosing the text in NotificationReceiver.texts, so both arrays keep one order.
            Intent intent = new Intent(context, NotificationReceiver.class).putExtra(NotificationReceiver.extraType, type);
            PendingIntent alarm = PendingIntent.getBroadcast(context, type, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long time = 0;
            if (!PinStore.menstruationDays.isEmpty()) {
                Calendar cal = Calendar.getInstance();
                // The last entry is the latest start because yyyyMMdd keys sort in date order.
                cal.setTimeInMillis(PinStore.menstruationDays.lastEntry().getValue());
                cal.add(Calendar.DATE, daysAfterStart[type]);
                cal.set(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                time = cal.getTimeInMillis();
            }

            // With no start, time is 0 and fails this check; switched-off or past reminders are
            // cancelled, which also clears an alarm set by an earlier call.
            if (PinStore.intSettings.get(flags[type]) == 1 && time > System.currentTimeMillis()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm);
            } else {
                alarmManager.cancel(alarm);
            }
        }
    }
}
