/*
 * Drives the PIN screens by calling the pad's key listener directly, and reads how far an entry
 * has got from the checked radio buttons in the pin_dots group. A PIN is set by typing it once and
 * then again on a repeat screen. A mismatch shows a toast and returns to the first screen. After a
 * restart, the start screen asks for the PIN.
 */
package com.galmetra.periodtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTestBase {

    /** Presses keys of the screen's PIN pad: digits, 'd' for delete and 'c' for clear. */
    private static void type(Activity screen, String keys) {
        for (char key : keys.toCharArray()) {
            // Maps each key to the code the listener takes: 'd' gives -1, 'c' gives 28, and a
            // digit gives its own value, e.g. '7' - '0' = 7.
            int code = key == 'd' ? -1 : key == 'c' ? 28 : key - '0';
            ((BaseActivity) screen).pinPad.keyListener.onKey(code, null);
        }
    }

    /**
     * Counts the checked dots; every child of pin_dots is cast to RadioButton, so a child of any
     * other type fails the cast.
     */
    private static int checkedDots(Activity screen) {
        ViewGroup dots = (ViewGroup) screen.findViewById(R.id.pin_dots);
        int checked = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            checked += ((RadioButton) dots.getChildAt(i)).isChecked() ? 1 : 0;
        }
        return checked;
    }

    private static Activity openPinSetting() throws Exception {
        MainActivity main = openCalendar();
        menu(main, R.id.menu_pin);
        return follow(main);
    }

    @Test
    public void pinIsSetInTwoStepsAndAskedForAtTheNextStart() throws Exception {
        Activity screen = openPinSetting();
        type(screen, "1234");
        screen = follow(screen);
        assertEquals(string(R.string.pin_repeat), screen.getTitle().toString());
        // A repeat that differs from the first entry is rejected with a toast, and the next screen
        // starts over at pin_new.
        type(screen, "1235");
        assertEquals(string(R.string.different_password), ShadowToast.getTextOfLatestToast());
        screen = follow(screen);
        assertEquals(string(R.string.pin_new), screen.getTitle().toString());
        type(screen, "1234");
        screen = follow(screen);
        type(screen, "1234");
        screen = follow(screen);
        assertEquals(string(R.string.pin_set), ShadowToast.getTextOfLatestToast());
        assertTrue(follow(screen) instanceof MainActivity);

        restartApp();
        screen = launch();
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.pin_dots)).getChildCount());
        type(screen, "4321");
        assertEquals(string(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        // A wrong PIN leads to a fresh StartActivity rather than into the app.
        screen = follow(screen);
        assertTrue(screen instanceof StartActivity);
        type(screen, "1234");
        assertTrue(follow(screen) instanceof MainActivity);
    }

    @Test
    public void deleteAndClearTakeDigitsBack() throws Exception {
        Activity screen = openPinSetting();
        type(screen, "12");
        assertEquals(2, checkedDots(screen));
        type(screen, "d");
        assertEquals(1, checkedDots(screen));
        // After "13" two dots are on; 'c' turns both off at once, where 'd' took back only one.
        type(screen, "3c");
        assertEquals(0, checkedDots(screen));
        type(screen, "567");
        assertEquals(3, checkedDots(screen));
        type(screen, "8");
        // Trace: 1, 2, d, 3, c leave nothing, then 5, 6, 7, 8 give "5678". The fourth digit
        // completes the entry, and the stored value equals the hash of those digits followed by
        // the stored token.
        assertEquals(PinStore.hash("5678" + PinStore.values.get(AppConstants.keyToken)),
                PinStore.values.get(AppConstants.keyValue));
    }
}
