/*
 * Launch screen: with the PIN switched on it asks for it, otherwise it shows the promo dialog when
 * allowed or goes straight to MainActivity, where onPromoDialogClosed also leads.
 */
package com.galmetra.periodtracker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Spousteci obrazovka: zadani PIN, nebo promo dialog a kalendar
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written as "true".equals so a missing value counts as off.
        if ("true".equals(PinStore.values.get(AppConstants.keyEnable))) {
            showPinPad(999, R.string.pin_enter);
            pinPad.bindProgressBar(R.id.pin_progress);
        } else if (RemoteConfig.isAdsEnabled() && RemoteConfig.canShowAd(1)) {
            DialogHelper.showPromoAppDialog(this, 1);
        } else {
            onPromoDialogClosed();
        }
    }

    @Override
    public void onPromoDialogClosed() {
        startActivity(new Intent(this, MainActivity.class));
    }
}
