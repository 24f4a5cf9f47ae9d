package com.galmetra.periodtracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void start() {
        System.out.println("CLOCK " + System.currentTimeMillis() + " " + new java.util.Date());
        RemoteConfig.configUrl = "http://127.0.0.1:9/x";
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        android.content.Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        dump(m.getWindow().getDecorView(), "");
    }
    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
