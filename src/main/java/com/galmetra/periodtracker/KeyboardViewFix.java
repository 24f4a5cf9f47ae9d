/*
 * KeyboardView subclass adding only a public static active flag, false at start, and the
 * constructor used for XML inflation.
 */
package com.galmetra.periodtracker;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class KeyboardViewFix extends KeyboardView {
    public static boolean active = false;

    public KeyboardViewFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
