package com.galmetra.periodtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class PromoTest extends AppTestBase {

    private static void awaitPromoImages() throws InterruptedException {
        for (int i = 0; i < 200 && (RemoteConfig.getPromoImage() == null || RemoteConfig.getPromoIcon() == null); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the promo's last showings an hour back, past every delay that the list sets. */
    private static void letPromoDelaysPass() {
        long hourAgo = System.currentTimeMillis() - 3600000;
        RemoteConfig.setLastPromoShow(hourAgo);
        RemoteConfig.setLastBackPressedPromoShow(hourAgo);
        RemoteConfig.setLastDialogShow(hourAgo);
    }

    @Test
    public void listPromoIsOfferedAtStartAndCachedForAStartWithoutTheList() throws Exception {
        servePromoList();
        StartActivity start = launch();
        Dialog promo = dialog();
        assertEquals("Garden Planner", text(promo, R.id.app_name));
        assertEquals("4.5", text(promo, R.id.app_rating));
        assertEquals(string(R.string.promo_play_free), text(promo, R.id.dialog_title));
        assertEquals(120000, RemoteConfig.backPressedPromoDelay);
        awaitPromoImages();
        assertNotNull(RemoteConfig.getPromoIcon());
        click(promo, R.id.buttonCancel);
        assertTrue(follow(start) instanceof MainActivity);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("promo close=Garden Planner"));
        String analytics = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(analytics.contains("action=close, label=Garden Planner"));
        assertTrue(analytics.contains("screen=CalendarFragment {type=screenview}"));

        promoServer.stop(0);
        promoServer = null;
        restartApp();
        letPromoDelaysPass();
        launch();
        promo = dialog();
        assertEquals("Garden Planner", text(promo, R.id.app_name));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.promo_image).getVisibility());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.app_icon).getVisibility());
        assertEquals(120000, RemoteConfig.backPressedPromoDelay);
    }

    @Test
    public void installOpensTheStoreAndTheNextOfferIsTheSecondApp() throws Exception {
        servePromoList();
        StartActivity start = launch();
        click(dialog(), R.id.buttonStore);
        assertTrue(follow(start) instanceof MainActivity);
        assertEquals("market://details?id=com.example.gardenplanner", shadowOf(start).getNextStartedActivity().getDataString());
        assertEquals("com.example.gardenplanner", RemoteConfig.getInstalledPromoPackage());
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("action=install, label=Garden Planner"));

        letPromoDelaysPass();
        launch();
        Dialog promo = dialog();
        assertEquals("Water Reminder", text(promo, R.id.app_name));
        assertEquals(View.GONE, promo.findViewById(R.id.app_free).getVisibility());
        assertEquals(View.GONE, promo.findViewById(R.id.dialog_title_wrapper).getVisibility());
    }

    @Test
    public void backOnTheCalendarOffersThePromoWithExitOnceTheDelaysAllow() throws Exception {
        servePromoList();
        StartActivity start = launch();
        click(dialog(), R.id.buttonCancel);
        MainActivity main = (MainActivity) follow(start);
        ShadowDialog.reset();
        main.onBackPressed();
        assertNull(dialog());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        letPromoDelaysPass();
        main.onBackPressed();
        Dialog promo = dialog();
        assertEquals(string(R.string.exit), text(promo, R.id.buttonCancel));
        click(promo, R.id.buttonCancel);
        assertTrue(main.isFinishing());
    }
}
