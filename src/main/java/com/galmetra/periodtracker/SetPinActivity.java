/*
 * Runs the PIN setup in steps carried by the "step" extra: steps 1 and 2 show the keypad with the
 * step as its mode, and step 3 switches the PIN on, confirms it and returns to MainActivity.
 * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the stack and closes the PIN screens
 * above it.
 */
package com.galmetra.periodtracker;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Nastaveni PIN ve dvou krocich (step 1 - novy PIN, 2 - opakovani, 3 - PIN nastaven)
 */
public class SetPinActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int step = getIntent().getIntExtra("step", 1);
        if (step == 3) {
            PinStore.saveValue(AppConstants.keyEnable, "true");
            Toast.makeText(this, R.string.pin_set, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            showPinPad(step, step == 1 ? R.string.pin_new : R.string.pin_repeat);
        }
    }
}
