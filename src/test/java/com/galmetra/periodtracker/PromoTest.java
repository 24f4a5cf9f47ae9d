/*
 * Tests the cross-promotion dialog against a local HTTP server that serves a promo list and its
 * images, with RemoteConfig pointed at it. The tests cover offering a listed app at start, reusing
 * the kept list and images when the server is gone, leaving out an image that fails to load,
 * opening the store on install and then offering the next app, and offering the promo on back only
 * once its delays have passed. The delays are checked against timestamps in RemoteConfig, so the
 * tests move those timestamps back instead of waiting.
 */
package com.galmetra.periodtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import promo.PromoServer;

public class PromoTest extends AppTestBase {
    /**
     * Set on the server's handler thread and read on the test thread, hence volatile; it turns
     * true only after the whole body is written.
     */
    private volatile boolean changedListSent;

    /** Serves the stand-in's list with one text replaced, once the network lets it through. */
    private void serveChangedList(final String from, final String to, final CountDownLatch network) {
        // The server picks the longest matching context path, so requests under /changed/ reach
        // this handler rather than a broader one.
        promoServer.createContext("/changed/", exchange -> {
            try {
                // A latch with count zero lets the reply go at once; a count of one holds it until
                // the test counts down, for at most ten seconds.
                network.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] list = new String(Files.readAllBytes(Paths.get("stubs/promo/list.xml")), StandardCharsets.UTF_8)
                    .replace(from, to).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
            changedListSent = true;
        });
        RemoteConfig.configUrl = "http://127.0.0.1:" + PromoServer.port + "/changed/list.xml";
    }

    private static void awaitPromoImages() throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about five seconds, idling the main looper each
        // round so work posted to it runs. It ends without failing and leaves the check to the
        // caller.
        for (int i = 0; i < 200 && (RemoteConfig.getPromoImage() == null || RemoteConfig.getPromoIcon() == null); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the promo's last showings an hour back, past every delay that the list sets. */
    private static void letPromoDelaysPass() {
        // 3600000 ms is one hour, far past the 120000 ms back-press delay read from the list.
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

        // With the server stopped, later launches cannot fetch the list and must work from what
        // the first launch kept.
        promoServer.stop(0);
        promoServer = null;
        restartApp();
        letPromoDelaysPass();
        launch();
        promo = dialog();
        assertEquals("Garden Planner", text(promo, R.id.app_name));
        // Both images show although nothing can be downloaded now, so they were kept from the
        // first launch.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.promo_image).getVisibility());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.app_icon).getVisibility());
        assertEquals(120000, RemoteConfig.backPressedPromoDelay);

        restartApp(); // a refresh is due, and the list can't be had: the cached one serves
        // A last refresh of zero makes a refresh due on the next launch.
        RemoteConfig.setLastRefresh(0);
        letPromoDelaysPass();
        // Clears the record of shown dialogs, so the check below reads a dialog from this launch
        // and not one from an earlier launch.
        ShadowDialog.reset();
        launch();
        assertEquals("Garden Planner", text(dialog(), R.id.app_name));
        assertEquals(120000, RemoteConfig.backPressedPromoDelay);
    }

    @Test
    public void aPromoImageThatFailsToDownloadIsLeftOut() throws Exception {
        servePromoList();
        // The changed list names a file the server lacks, which it answers with a 404 and no body;
        // the latch has count zero, so there is no wait.
        serveChangedList("promo_image.png", "missing.png", new CountDownLatch(0));
        launch();
        for (int i = 0; i < 200 && RemoteConfig.getPromoIcon() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(RemoteConfig.getPromoIcon());
        assertNull(RemoteConfig.getPromoImage());
    }

    @Test
    public void installOpensTheStoreAndTheNextOfferIsTheSecondApp() throws Exception {
        servePromoList();
        StartActivity start = launch();
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Replacing the empty string with itself leaves the list unchanged; this reply is only
        // held back by the latch.
        serveChangedList("", "", slowNetwork);
        long lastRefresh = RemoteConfig.lastRefresh;
        click(dialog(), R.id.buttonStore);
        assertFalse(changedListSent); // the list is refreshed without holding the screen
        assertTrue(follow(start) instanceof MainActivity);
        slowNetwork.countDown();
        // Waits up to about five seconds for the refresh time taken before the click to change,
        // which shows the held-back list has arrived.
        for (int i = 0; i < 200 && RemoteConfig.lastRefresh == lastRefresh; i++) {
            Thread.sleep(25);
        }
        // The store opens with a market link to the promoted package, and that package is
        // remembered as installed.
        assertEquals("market://details?id=com.example.gardenplanner", shadowOf(start).getNextStartedActivity().getDataString());
        assertEquals("com.example.gardenplanner", RemoteConfig.getInstalledPromoPackage());
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("action=install, label=Garden Planner"));

        letPromoDelaysPass();
        launch();
        Dialog promo = dialog();
        // With the first app installed, the offer moves to the second app of the list, which shows
        // neither the free label nor the title.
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
        // Right after the start dialog the delays have not passed, so back shows no promo and
        // simply finishes.
        main.onBackPressed();
        assertNull(dialog());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        letPromoDelaysPass();
        main.onBackPressed();
        Dialog promo = dialog();
        // The back-press promo labels its cancel button as exit, and pressing it finishes the
        // activity.
        assertEquals(string(R.string.exit), text(promo, R.id.buttonCancel));
        click(promo, R.id.buttonCancel);
        assertTrue(main.isFinishing());
    }
}
