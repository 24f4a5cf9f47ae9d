/*
 * Main screen: it puts the calendar fragment in the content area, counts its own creations in
 * PinStore and offers the rate dialog once enough have passed, and maps each options-menu item to
 * a DialogHelper dialog or to the PIN setup screen.
 */
package com.galmetra.periodtracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hlavni obrazovka s kalendarem a nabidkou nastaveni
 */
public class MainActivity extends BaseActivity implements CalendarFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, CalendarFragment.newInstance(this, DialogHelper.analyticsTracker))
                .commit();

        // Pocet spusteni pro zobrazeni dialogu s hodnocenim
        long launches = PinStore.longSettings.get(AppConstants.keyTimeLaunch) + 1;
        // The count rises on every creation of this screen, recreations included, and is saved at
        // once, so it survives restarts.
        PinStore.setLongSetting(AppConstants.keyTimeLaunch, launches);
        // Offered only while the app is not marked rated, after at least daysInWeek creations, and
        // once the delay since the last dialog has passed.
        if (PinStore.longSettings.get(AppConstants.keyIsRatedApp) == 0 && launches >= AppConstants.daysInWeek
                && RemoteConfig.getLastDialogShow() + RemoteConfig.getDialogDelay() <= System.currentTimeMillis()) {
            DialogHelper.showRateAppDialog(this, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's own title becomes the dialog title.
        String title = item.getTitle().toString();
        switch (item.getItemId()) {
            case R.id.menu_functions: DialogHelper.showSettingsDialog(this, title, 2); return true;
            case R.id.menu_notifications: DialogHelper.showSettingsDialog(this, title, 3); return true;
            case R.id.menu_feedback: DialogHelper.showSettingsDialog(this, title, 5); return true;
            case R.id.menu_pin: startActivity(new Intent(this, SetPinActivity.class).putExtra("step", 1)); return true;
            case R.id.menu_rate: DialogHelper.showRateAppDialog(this, 2); return true;
            case R.id.menu_help: DialogHelper.showCalendarHelpDialog(this, title, 2); return true;
            case R.id.menu_icons: DialogHelper.showCalendarHelpDialog(this, title, 1); return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
