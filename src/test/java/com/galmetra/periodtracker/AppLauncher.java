/*
 * Robolectric run that launches StartActivity against a local promo server fed from stubs/promo,
 * waits for posted work, and takes whichever screen results: the promo dialog if one is showing,
 * else the activity StartActivity started. It prints that screen's visible texts and renders it to
 * a PNG file.
 */
package com.galmetra.periodtracker;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import promo.PromoServer;

/**
 * Starts the app from StartActivity, as its launcher does, with the promo stand-in serving on
 * loopback; prints the texts of the screen that results and writes target/screenshot.png.
 * Not a test: the normal test run leaves it out (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        HttpServer server = PromoServer.start(new File("stubs/promo"));
        // RemoteConfig is pointed at the local server before any activity starts.
        RemoteConfig.configUrl = PromoServer.listUrl;
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Runs pending main-thread work so a dialog shown from a posted task exists before it
            // is checked.
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : AppTestBase.follow(start).getWindow().getDecorView();
            printTexts(screen);
            // GraphicsMode NATIVE makes draw render real pixels; the bitmap takes the screen's
            // laid-out size.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The target directory must exist; PNG is lossless, so the quality argument is
            // ignored.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            // Stops the server even when a step above throws.
            server.stop(0);
        }
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there; empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
