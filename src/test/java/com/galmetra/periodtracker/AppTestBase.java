/*
 * Base for the app tests: each test starts with the app's statics cleared and no reachable promo
 * list, drives screens as a user would, and reads results from views and dialogs. Helpers start
 * activities that a screen asked for, open the menu, wait for and click dialogs, and find a day's
 * cell by paging the calendar.
 */
package com.galmetra.periodtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;

import promo.PromoServer;

/** Runs the app as its users start it; each test begins as a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected HttpServer promoServer;

    @Before
    public void freshInstall() {
        // Robolectric gives each test empty SharedPreferences, so clearing the statics is what
        // makes the test begin as a fresh install.
        restartApp();
        RemoteConfig.configUrl = "http://127.0.0.1:9/list.xml"; // no promo list unless a test serves one
    }

    @After
    public void stopPromoServer() {
        if (promoServer != null) {
            promoServer.stop(0);
        }
    }

    protected void servePromoList() throws Exception {
        promoServer = PromoServer.start(new File("stubs/promo"));
        RemoteConfig.configUrl = PromoServer.listUrl;
    }

    /** As a new process would: the app's statics are gone, what was saved stays. */
    protected static void restartApp() {
        // A null prefs makes the next BaseActivity reload PinStore from SharedPreferences, and a
        // null instance keeps refreshCalendar from redrawing a calendar left from the old process.
        PinStore.prefs = null;
        MyCalendarView.instance = null;
        DialogHelper.analyticsTracker = null;
        DialogHelper.firebaseAnalytics = null;
        RemoteConfig.initialized = false;
        RemoteConfig.adsEnabled = false;
        RemoteConfig.currentPromo = null;
        RemoteConfig.promoImage = null;
        RemoteConfig.promoIcon = null;
        RemoteConfig.installedPromoPackage = null;
        RemoteConfig.dialogDelay = 0;
        RemoteConfig.promoDelay = 0;
        RemoteConfig.backPressedPromoDelay = 0;
    }

    protected static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Starts the screen that the given one asked for, as Android would. */
    protected static Activity follow(Activity from) throws Exception {
        // Takes the intent the screen started and builds that class with it, so extras such as
        // "step" or "day" arrive as they would on a device.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    protected static MainActivity openCalendar() throws Exception {
        // With no PIN and no promo list, StartActivity goes straight to MainActivity, which is the
        // screen it started.
        return (MainActivity) follow(launch());
    }

    protected static void menu(MainActivity main, int itemId) {
        // The PopupMenu only supplies an empty Menu to inflate into; the chosen item then goes to
        // onOptionsItemSelected as a tap would.
        PopupMenu popup = new PopupMenu(main, new View(main));
        main.onCreateOptionsMenu(popup.getMenu());
        main.onOptionsItemSelected(popup.getMenu().findItem(itemId));
    }

    protected static Dialog dialog() {
        // Dialogs may be shown from posted tasks, so pending work runs before the lookup.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static int key(Calendar day) {
        return Integer.parseInt(DialogHelper.dateFormat.format(day.getTime()));
    }

    protected static Calendar daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** The day's cell on the calendar, paging through the months with the calendar's buttons. */
    protected static View cell(Calendar day) {
        MyCalendarView calendar = MyCalendarView.instance;
        // calendar.month is noon on the shown month's 1st, so a day before it lies in an earlier
        // month and pages back; any other missing day pages forward until its tagged cell is
        // drawn.
        while (calendar.findViewWithTag(key(day)) == null) {
            calendar.findViewById(day.before(calendar.month) ? R.id.calendar_previous : R.id.calendar_next).performClick();
        }
        return calendar.findViewWithTag(key(day));
    }

    /** Taps the day on the calendar and then a button of its dialog. */
    protected static void tapDay(Calendar day, int buttonId) {
        cell(day).performClick();
        click(dialog(), buttonId);
    }
}
