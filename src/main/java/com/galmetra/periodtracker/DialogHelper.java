/*
 * Builds and shows the app's dialogs: a rate-the-app prompt, settings panels, a calendar day
 * action sheet, a promotion for another app and calendar legend screens. Each static method
 * inflates a layout into an AlertDialog.Builder and fills its views from the in-memory settings
 * and day maps held by PinStore. It then wires click or check listeners that write back to
 * PinStore, launch intents, or notify BaseActivity and MyCalendarView. The rate and promo dialogs
 * also record display times in PinStore and RemoteConfig and report clicks to whichever analytics
 * objects are assigned to the public static fields. The promo dialog casts its context to
 * BaseActivity, so it must be called from one.
 */
package com.galmetra.periodtracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Pomocna trida pro dialogova okna
 */
public class DialogHelper {

    /**
     * Shared formatter that turns a Date into yyyyMMdd text, which is then parsed into the integer
     * day keys; it uses the device's default time zone, so a key follows the local calendar day.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); //lokalni datumovy format    
    /**
     * Account address found by the feedback dialog; being static it survives between dialogs, so
     * once set it stays set even if a later account lookup fails or matches nothing.
     */
    protected static String accountEmail = null;
    /**
     * Both analytics objects start as null and every event send below is guarded by a null check,
     * so reporting is silently skipped until they are assigned.
     */
    public static Tracker analyticsTracker = null; // Google analytics
    public static FirebaseAnalytics firebaseAnalytics = null; // Firebase analytics
    
    // Zobrazeni dialogu pro ohodnoceni aplikace
    public static void showRateAppDialog(final Context context, final int mode)
    {
        // Priprava okna
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_rate_app, null);        
        builder.setView(view);
        
        // Zobrazeni okna        
        final AlertDialog dialog = builder.create(); // vytvoreni okna
        // Mode 1 is the prompt that must be answered: it can't be cancelled by back or an outside
        // touch, and its rate click is labelled as a dialog event; any other mode closes freely
        // and its rate click is labelled as coming from settings.
        if (mode == 1) {
            dialog.setCancelable(false); // nelze zavrit krizkem
            dialog.setCanceledOnTouchOutside(false); // nelze zavrit klepnutim mimo okno
        }
        // The dialog is shown first and the listeners are attached afterwards; this works because
        // the buttons live in the view already handed to the builder.
        dialog.show();
                
        // Nastaveni listeneru pro jednotlive prvky
        TextView rateButton = (TextView) view.findViewById(R.id.buttonRate);
        TextView cancelButton = (TextView) view.findViewById(R.id.buttonCancel);        
        
        // Ohodnotit aplikaci
        rateButton.setOnClickListener(new View.OnClickListener() {
            // Marks the app as rated before leaving, so the flag is stored even if no store can be
            // opened, then reports the click and closes the dialog.
            @Override
            public void onClick(View v) {                
                // Nastav uchovavane hodnoty
                PinStore.setLongSetting(AppConstants.keyIsRatedApp, 1L); // aplikace byla ohodnocena
                
                // Otevrit Google obchod
                Uri uri = Uri.parse("market://details?id=" + AppConstants.packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);                
                // These flags open the store page as a separate task that is not kept in history,
                // so it does not stay stacked on top of this app's activities.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK); // na google play se do historie neuklada
                // The market: scheme is handled only when a store app is installed; without one
                // ActivityNotFoundException is thrown and the same package page is opened through
                // its web address in a browser instead.
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                	// Neni nainstalovana aplikace google play, zobraz nahradni verzi z prohlizece
                	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppConstants.packageName)));                					
                }                
                
                // Google analytics
                if (analyticsTracker != null) {
                    // The label records where the rating came from: mode 1 yields
                    // dialog_google_play and any other mode settings_google_play; Firebase
                    // receives the same value under the rating parameter.
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("application")
                        .setAction("rating")
                        .setLabel((mode == 1) ? "dialog_google_play" : "settings_google_play")
                        .build());
                }
                
                // Firebase analytics
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("rating", (mode == 1) ? "dialog_google_play" : "settings_google_play");
                    firebaseAnalytics.logEvent("application", params);
                }                
                                       
                // Zavrit okno s dialogem
                dialog.dismiss();
            }
        });
        // Klepnuti na mozna pozdeji
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google analytics
                if (analyticsTracker != null) {
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("application")
                        .setAction("rating")
                        .setLabel("dialog_remind_later")
                        .build());
                }     
                
                // Firebase analytics
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("rating", "dialog_remind_later");
                    firebaseAnalytics.logEvent("application", params);
                }                                
                       
                // Remind-later only reports the click and closes the dialog; it leaves
                // keyIsRatedApp untouched, so the app is not marked as rated.
                dialog.cancel(); // zavrit dialogove okno
            }
        });                                               
                
        // Nastaveni spravnych hodnot v pameti
        PinStore.setLongSetting(AppConstants.keyShowRateDialog, 0L); //uchovana hodnota hodnoceni
        // These resets run on every display, before the user has answered: keyShowRateDialog is
        // set to 0, the last display time becomes now and the launch counter starts again from 0.
        PinStore.setLongSetting(AppConstants.keyLastShowRateDialog, System.currentTimeMillis()); //cas posledniho zobrazeni
        PinStore.setLongSetting(AppConstants.keyTimeLaunch, 0L); // pocet spusteni pro zobrazeni dialogu
        // Only mode 1 updates the last-dialog time in RemoteConfig; the promo dialog writes the
        // same time too, so both kinds of dialog share one timestamp.
        if (mode == 1) {
            RemoteConfig.setLastDialogShow(System.currentTimeMillis());
        }
        
        // Ulozeni datumu (poledne dnesniho dne), pokud jeste neni nastaveno
        if (PinStore.longSettings.get(AppConstants.keyDailyLastShowRateDialog) == 0) {
            // The daily marker is written only while it still reads 0, and it holds today at
            // 12:00:00.000 local time rather than the exact moment; a display at 08:30 and one at
            // 21:15 would both store the same noon value.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 12);  
            cal.set(Calendar.MINUTE, 0);  
            cal.set(Calendar.SECOND, 0);  
            cal.set(Calendar.MILLISECOND, 0);                    
            PinStore.setLongSetting(AppConstants.keyDailyLastShowRateDialog, cal.getTimeInMillis());
        }       
    }
    
    // Zobrazeni dialogu s nastavenim aplikace
    public static void showSettingsDialog(final Context context, String title, int itemTypeId)
    {        
        // Priprava okna
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
                
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        
        // Vyber spravneho layoutu
        
        switch (itemTypeId) {
            // Layout choice: 2 gives the feature switches, 3 the notification switches, 5 the
            // feedback form, and any other id falls back to the generic layout, which gets only
            // the title and no buttons.
            case 2: view = inflater.inflate(R.layout.dialog_settings_function, null); break;
            case 3: view = inflater.inflate(R.layout.dialog_settings_notification, null); break;
            case 5: view = inflater.inflate(R.layout.dialog_settings_feedback, null); break;
            default: view = inflater.inflate(R.layout.dialog_default, null);
        }        
        
        builder.setView(view);
            
        // Nastaveni nadpisu okna (shodne jako u polozky nabidky)
        TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
        // Every layout chosen above must contain a dialog_title view, because the title is set
        // before any branch-specific code runs.
        dialogTitle.setText(title);
        
        // Nastaveni zobrazenych hodnot a listeneru dle nastaveniho zobrazeni dialogu
        switch (itemTypeId) {

            // NASTAVENI FUNKCI
            case 2:                
                // Ziskej hodnoty z pameti
                final int functionFertile = PinStore.intSettings.get(AppConstants.keyFunctionsFertileDays);
                final int functionIntimacy = PinStore.intSettings.get(AppConstants.keyFunctionsIntimacy);
                final int functionDayOfCycle = PinStore.intSettings.get(AppConstants.keyFunctionsDayOfCycle);
                
                // Nastaveni zobrazenych hodnot
                Switch functionFertileSwitch = (Switch)view.findViewById(R.id.settingsFunctionSwitchFertile);
                // Switches are set from the stored values before their listeners are attached, so
                // this initial setChecked fires no listener and rewrites nothing; only a stored 1
                // counts as on, and any other value shows the switch off.
                functionFertileSwitch.setChecked(functionFertile == 1);

                Switch functionIntimacySwitch = (Switch)view.findViewById(R.id.settingsFunctionSwitchIntimacy);
                functionIntimacySwitch.setChecked(functionIntimacy == 1);
                
                Switch functionDayOfCycleSwitch = (Switch)view.findViewById(R.id.settingsFunctionSwitchDayOfCycle);
                functionDayOfCycleSwitch.setChecked(functionDayOfCycle == 1);                
                
                // Nastaveni listeneru
                functionFertileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Each toggle is saved at once as 1 or 0, so the OK button needs no handler
                    // and the changes persist however the dialog is closed.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastaveni v pameti
                        PinStore.setIntSetting(AppConstants.keyFunctionsFertileDays, (isChecked ? 1 : 0));                        
                    }
                });

                functionIntimacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyFunctionsIntimacy, (isChecked ? 1 : 0));                         
                    }
                });
                
                functionDayOfCycleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyFunctionsDayOfCycle, (isChecked ? 1 : 0));                         
                    }
                });
                
                // Nastaveni default tlacitka
                builder.setPositiveButton(android.R.string.ok, null);
                // A null listener only closes the dialog; having a positive button also triggers
                // the margin adjustment after show.
                break;                        
                
            // NASTAVENI UPOZORNENI
            case 3:                
                // Ziskej hodnoty z pameti
                final int notificationMenstruation = PinStore.intSettings.get(AppConstants.keyNotificationMenstruation);
                final int notificationDelayMenstruation = PinStore.intSettings.get(AppConstants.keyNotificationDelayMenstruation);
                final int notificationFertileDays = PinStore.intSettings.get(AppConstants.keyNotificationFertileDays);
                final int notificationOvulation = PinStore.intSettings.get(AppConstants.keyNotificationOvulation);
                
                // Nastaveni zobrazenych hodnot
                Switch notificationMenstruationSwitch = (Switch)view.findViewById(R.id.settingsNotificationMenstruation);
                notificationMenstruationSwitch.setChecked(notificationMenstruation == 1);
                

                Switch notificationDelayMenstruationSwitch = (Switch)view.findViewById(R.id.settingsNotificationDelayMenstruation);
                notificationDelayMenstruationSwitch.setChecked(notificationDelayMenstruation == 1);
                                                                              
                Switch notificationFertileDaysSwitch = (Switch)view.findViewById(R.id.settingsNotificationFertileDays);
                notificationFertileDaysSwitch.setChecked(notificationFertileDays == 1);
                                
                Switch notificationOvulationSwitch = (Switch)view.findViewById(R.id.settingsNotificationOvulation);
                notificationOvulationSwitch.setChecked(notificationOvulation == 1);                
                
                // Nastaveni listeneru
                notificationMenstruationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Saves the setting like the feature switches do, and also touches the
                    // notification schedule.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyNotificationMenstruation, (isChecked ? 1 : 0));
                        
                        // Nastaveni hlaseni
                        if (isChecked) {
                            // Notifications are rescheduled only when a switch is turned on;
                            // switching one off just stores 0 and leaves the schedule as it is.
                            // The call uses the application context held by BaseActivity rather
                            // than the dialog's context.
                            BaseActivity.scheduleNotifications(BaseActivity.appContext);
                        }
                    }
                });

                notificationDelayMenstruationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyNotificationDelayMenstruation, (isChecked ? 1 : 0));
                        
                        // Nastaveni hlaseni
                        if (isChecked) {
                            BaseActivity.scheduleNotifications(BaseActivity.appContext);
                        }                                                
                    }
                });
                
                notificationFertileDaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyNotificationFertileDays, (isChecked ? 1 : 0));
                        
                        // Nastaveni hlaseni
                        if (isChecked) {
                            BaseActivity.scheduleNotifications(BaseActivity.appContext);
                        }                                                
                    }
                });
                
                notificationOvulationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                    
                        // Nastavim polozku v pameti
                        PinStore.setIntSetting(AppConstants.keyNotificationOvulation, (isChecked ? 1 : 0));
                        
                        // Nastaveni hlaseni
                        if (isChecked) {
                            BaseActivity.scheduleNotifications(BaseActivity.appContext);
                        }                                                
                    }
                });
                
                // Nastaveni default tlacitka
                builder.setPositiveButton(android.R.string.ok, null);
                break;                        

            // ZPETNA VAZBA
            case 5:
                // The message field, the optional e-mail field and an offline notice share one
                // layout; which of them shows depends on the connectivity check below.
                final EditText feedbackEmail = (EditText) view.findViewById(R.id.feedback_email);
                final EditText feedbackText = (EditText) view.findViewById(R.id.feedback_text);
                final TextView connectionError = (TextView) view.findViewById(R.id.connection_error);
                
                
                // Nacist aktualni email uzivatele z uctu v zarizeni
                try {
                	// Pattern pro validni e-mail adresu
                	Pattern mEmailPattern = Patterns.EMAIL_ADDRESS;
                	// Ziskat vsechny ucty nastavene v Androidu
                	Account[] accounts = AccountManager.get(context).getAccounts();
                	// Nalezni email
                	for (Account account : accounts) {
                	  // Every account name is tested, so when several accounts look like e-mail
                	  // addresses the last one in the array wins; a SecurityException from the
                	  // lookup is swallowed and leaves accountEmail as it was.
                	  if (mEmailPattern.matcher(account.name).matches()) {
                	    DialogHelper.accountEmail = account.name;
                	  }
                	}
                } catch (final SecurityException ex) {}                
                
                // Nastaveni tlacitka zavrit
                builder.setNegativeButton(R.string.close, null);                
                
                // Kontrola pripojeni k internetu
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);            
                // Null or not connected means no network; a connected network without internet
                // still counts as available.
                final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                
                // Offline, both input fields are hidden, only the notice shows and no send button
                // is added, so the dialog offers just the close button and has no positive button.
                if (activeNetwork == null || !activeNetwork.isConnected()) {                
                    // Nemame pripojeni - pouze ukazem hlasku o nutnosti pripojeni k internetu
                    feedbackEmail.setVisibility(View.GONE);
                    feedbackText.setVisibility(View.GONE);
                    connectionError.setVisibility(View.VISIBLE);                    
                } else {
                    
                    // The e-mail field keeps its layout visibility here unless an account address
                    // is known.
                    feedbackText.setVisibility(View.VISIBLE);
                    connectionError.setVisibility(View.GONE);                    
                
                    // Spravne vyplneni emailove adresy uzivatele
                    if (DialogHelper.accountEmail != null) {
                        // The known address is still written into the hidden field, because the
                        // send handler reads that field's text and appends it to the message.
                        feedbackEmail.setText(DialogHelper.accountEmail);
                        feedbackEmail.setVisibility(View.GONE);
                    }
                    
                    // Nastaveni tlacitka
                    builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        // The body is the typed message, a blank line, then the e-mail field's
                        // text; a message "Hi" with an empty field gives "Hi\n\n".
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Priprava informaci
                            String text = feedbackText.getText().toString() + "\n\n" + feedbackEmail.getText().toString();
                            String[] recipients = new String[] {"support@mail.example"};

                            // Vytvoreni email
                            Intent intentEmail = new Intent(Intent.ACTION_SEND);
                            intentEmail.setData(Uri.parse("mailto:"));
                            // The rfc822 type steers the chooser toward e-mail clients, and the
                            // chooser lets the user pick one instead of a silent default.
                            intentEmail.setType("message/rfc822");
                            intentEmail.putExtra(Intent.EXTRA_EMAIL, recipients);
                            intentEmail.putExtra(Intent.EXTRA_SUBJECT, "feedback app");
                            intentEmail.putExtra(Intent.EXTRA_TEXT, text);

                            // Odeslani emailu
                            context.startActivity(Intent.createChooser(intentEmail, context.getString(R.string.send_email) + " ..."));                                                        
                        }
                    });
                }                
                // Any other itemTypeId adds no buttons at all.
                break;
        }
       
        // Zobrazeni okna
        final AlertDialog alert = builder.create();
        // getButton returns a button only after show() has built the button bar, so the margin
        // adjustment must come after this call.
        alert.show();

        // Uprava layoutu tlacitka v pripade, ze je vybrana funkce
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button is null when none was set: for the generic layout and for the
        // offline feedback form.
        if (positiveButton != null) {
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            // Adds a 15-pixel right margin to the positive button; the cast requires its parent to
            // lay it out with LinearLayout parameters.
            positiveButtonLL.setMargins(0, 0, 15, 0);
            positiveButton.setLayoutParams(positiveButtonLL);
        }
    }
            
    // Dialog po kliku na den v kalendari    
    public static void showCalendarDayDialog(final Context context, String title, final Date date) {                
        // Priprava okna
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);                        
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_calendar_day, null);                
        
        // Pripojeni layoutu
        builder.setView(view);
                    
        // Klic dne ve formatu yyyyMMdd
        final int dayKey = Integer.parseInt(dateFormat.format(date));               
        
        // The day dialog offers toggles for the selected date; each button's label reflects
        // whether PinStore already holds an entry for that day.
        final Button addMenstruationButton = (Button)view.findViewById(R.id.button_calendar_day_add_menstruation);        
        final Button addIntimacyButton = (Button)view.findViewById(R.id.button_calendar_day_add_intimacy);
        final Button addNoteButton = (Button)view.findViewById(R.id.button_calendar_day_add_note);
        
        // Den cyklu pro vybrany den (0 = neni znam)
        int cycleDay = 0;        
        // All day maps are keyed by the date's yyyyMMdd text parsed as an int, an eight-digit
        // number whose numeric order matches date order; cycleDay stays 0 when cycleDays has no
        // entry for the day.
        if (PinStore.cycleDays.containsKey(dayKey)) {
            cycleDay = PinStore.cycleDays.get(dayKey);
        }        
        
        // Pokud je ve stejny den take datum zacatku menstruace
        if (PinStore.menstruationDays.containsKey(dayKey)) {
            // An existing menstruation entry turns the add button into remove, and its click
            // handler below deletes the entry instead of adding one.
            addMenstruationButton.setText(R.string.remove_menstruation);
        }
        
        if (PinStore.intimacyDays.containsKey(dayKey)) {
            addIntimacyButton.setText(R.string.remove_intimacy);
        }
        
        if (PinStore.notes.containsKey(dayKey)) {
            addNoteButton.setText(R.string.edit_note);
        }
        
        // Skryti zobrazeni intimity pri tom, kdy nema byt zobrazena
        if (PinStore.intSettings.get(AppConstants.keyFunctionsIntimacy) == 0) {
            // With the intimacy feature off (stored 0) its button is hidden; existing intimacy
            // entries stay in the map but can't be toggled from here.
            addIntimacyButton.setVisibility(View.GONE);   
        }
        
        final TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
        final TextView dialogTitleSecondary = (TextView)view.findViewById(R.id.dialog_title_secondary);
                
        // Without a known cycle day only the plain title shows; otherwise the date title moves to
        // the secondary line and the main title describes the cycle day.
        if (cycleDay == 0) {
            dialogTitle.setText(title);
        } else {            
            dialogTitleSecondary.setText(title);
            dialogTitleSecondary.setVisibility(View.VISIBLE);
            
            // The description starts with a menstruation note when the day has a menstruation
            // entry, followed by the formatted cycle-day string.
            String message = (PinStore.menstruationDays.containsKey(dayKey)) ? context.getString(R.string.menstruation) + ". " : "";
            message += context.getString(R.string.dialog_title_cycle, cycleDay);
            
            // The ovulation day is tested before the range, so a cycle day equal to
            // AppConstants.ovulationDay gets the third message even if it also lies between
            // minCycleDay and maxCycleDay; a day inside that inclusive range gets the second, and
            // every other known day gets the first.
            if (AppConstants.ovulationDay == cycleDay) {
                message+= "\n" + context.getString(R.string.dialog_title_cycle_pregnance3);                                
            } else if ((AppConstants.minCycleDay <= cycleDay) && (cycleDay <= AppConstants.maxCycleDay)) {
                message+= "\n" + context.getString(R.string.dialog_title_cycle_pregnance2);                                
            } else { // Normalni stav
                message+= "\n" + context.getString(R.string.dialog_title_cycle_pregnance1);
            }
            
            dialogTitle.setText(message);
        }
                
        // Nastaveni tlacitka zrusit
        builder.setNegativeButton(android.R.string.cancel, null);
        
        // Vytvoreni okna s dialogem
        final AlertDialog dialog = builder.create();
            
        // Tlacitko 'pridat menstruace'
        addMenstruationButton.setOnClickListener(new View.OnClickListener() {
            // The dialog object was created before these listeners so each handler can close it;
            // it is shown only after all of them are attached.
            @Override
            public void onClick(View v) {                  
                // The cutoff is today at 12:00 local time: a date later than that is refused, so
                // every day after today is rejected and today passes only if its Date is not later
                // than noon.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 12);  
                cal.set(Calendar.MINUTE, 0);  
                cal.set(Calendar.SECOND, 0);  
                cal.set(Calendar.MILLISECOND, 0);
                
                // Nelze pridat pro budouci dny
                if (date.getTime() > cal.getTimeInMillis()) {
                    // A refused future day still ends by closing the dialog.
                    Toast.makeText(context, R.string.alert_choose_future_day, Toast.LENGTH_LONG).show();                    
                } else {
                    // Pridat menstruaci vybraneho data, pokud je nastavena, funkce ji odstrani
                    if (PinStore.menstruationDays.containsKey(dayKey)) {
                        // Passing null removes the day's entry and a timestamp stores it; after
                        // either change the calendar is redrawn and notifications are recomputed,
                        // which the intimacy toggle does not do.
                        PinStore.setMenstruation(dayKey, null); // smaz den menstruace
                    } else {
                        PinStore.setMenstruation(dayKey, date.getTime()); // uloz den menstruace
                    }    
                    
                    // Zobrazit aktualni data v kalendari
                    MyCalendarView.refreshCalendar();
                    
                    // Aktualizuj upozorneni
                    MyCalendarView.updateNotifications();
                }
                
                // Zavrit okno s dialogem
                dialog.dismiss();                
            }
        });        
        
        // Tlacitko 'pridat poznamku'
        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Otevri aktivitu s poznamkou
                Intent updateNoteIntent = new Intent(context, UpdateNoteActivity.class);

                // Predani promenne a spusteni aktivity
                updateNoteIntent.putExtra("day", date.getTime());
                // The note screen receives the date's millisecond time under the "day" extra, and
                // the dialog closes right after starting it.
                context.startActivity(updateNoteIntent);     
                
                // Zavrit okno s dialogem
                dialog.dismiss();
            }
        });
        
        // Tlacitko 'pridat styk'
        addIntimacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same noon cutoff as for menstruation days.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 12);  
                cal.set(Calendar.MINUTE, 0);  
                cal.set(Calendar.SECOND, 0);  
                cal.set(Calendar.MILLISECOND, 0);
                
                // Nelze pridat pro budouci dny
                if (date.getTime() > cal.getTimeInMillis()) {
                    Toast.makeText(context, R.string.alert_choose_future_day, Toast.LENGTH_LONG).show();                    
                } else {
                    // Pridat intimitu vybraneho data, pokud je nastavena, funkce ji odstrani
                    if (PinStore.intimacyDays.containsKey(dayKey)) {
                        // false removes the day's intimacy entry and true adds it; afterwards only
                        // the calendar view is refreshed.
                        PinStore.setIntimacy(dayKey, false); // smaz hodnotu
                    } else {
                        PinStore.setIntimacy(dayKey, true); // pridej hodnotu
                    }    
                    
                    // Zobrazit aktualni data v kalendari
                    MyCalendarView.refreshCalendar();
                }
                // Zavrit okno s dialogem
                dialog.dismiss();
            }
        });

        // Zobrazeni okna
        dialog.show();                          
    }
    
    // Zobrazeni dialogu s propagaci dalsi aplikace
    public static void showPromoAppDialog(final Context context, final int mode)
    {
        // Priprava okna
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Mode 1 is the regular display and mode 2 the display after a back press, where the
        // cancel button quits the activity.
        final View view = inflater.inflate(R.layout.dialog_promo_app, null);        
        builder.setView(view);
        
        // Zobrazeni okna        
        final AlertDialog dialog = builder.create(); // vytvoreni okna
        // Back and outside touches can't dismiss it, so the user must choose a button; the store
        // and cancel handlers are what hand control back to the activity.
        dialog.setCancelable(false); // nelze zavrit krizkem
        dialog.setCanceledOnTouchOutside(false); // nelze zavrit klepnutim mimo okno
        // The dialog is shown before the promotion is looked up; when no promotion is available it
        // is cancelled at the end of this method, with no timestamps or analytics recorded.
        dialog.show();
                
        // Nastaveni listeneru pro jednotlive prvky        
        final ImageView promoImage = (ImageView) view.findViewById(R.id.promo_image);
        final LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.dialog_title_wrapper);
        final TextView titleText = (TextView) view.findViewById(R.id.dialog_title);
        final TextView storeButton = (TextView) view.findViewById(R.id.buttonStore);
        final TextView cancelButton = (TextView) view.findViewById(R.id.buttonCancel);        
        final ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);        
        final TextView appName = (TextView) view.findViewById(R.id.app_name);
        final TextView appRating = (TextView) view.findViewById(R.id.app_rating);
        final TextView appFree = (TextView) view.findViewById(R.id.app_free);
        final LinearLayout appInfoInner = (LinearLayout) view.findViewById(R.id.app_info_inner);
                     
        // Pri zobrazeni po stisku tlacitka zpet slouzi tlacitko k ukonceni aplikace
        if (mode == 2) {
            // In mode 2 the cancel button reads as exit, matching its handler that finishes the
            // activity.
            cancelButton.setText(context.getString(R.string.exit));
        }
        
        // Data propagovane aplikace
        final PromoApp promo = RemoteConfig.getCurrentPromo();
        if (promo != null) {
            // The picture comes from the bitmap held by RemoteConfig, not from the record's image
            // field; without that bitmap the image view is removed.
            if (RemoteConfig.getPromoImage() != null) {
                promoImage.setImageBitmap(RemoteConfig.getPromoImage());
            } else {
                promoImage.setVisibility(View.GONE); // bez obrazku                 
            }
            
            // Titulek
            if (promo.getTitleType() > 0) {
                // Any positive title type shows the title row; types 1, 2 and 3 all set the same
                // string, and a higher positive type keeps the layout's own title text.
                titleLayout.setVisibility(View.VISIBLE);

                switch (promo.getTitleType()) {
                    case 1: titleText.setText(context.getString(R.string.promo_play_free)); break;
                    case 2: titleText.setText(context.getString(R.string.promo_play_free)); break;
                    case 3: titleText.setText(context.getString(R.string.promo_play_free)); break;
                }                
            }
            
            // Nazev aplikace
            appName.setText(promo.getName());
            
            // Ikona
            if ((RemoteConfig.getPromoIcon() == null) || (promo.getImageIcon() == null)) {
                // The icon is shown only when both the icon bitmap in RemoteConfig and the
                // record's icon value exist.
                appIcon.setVisibility(View.GONE); // bez ikony              
            } else {
                appIcon.setImageBitmap(RemoteConfig.getPromoIcon());
            }
            
            // Hodnoceni
            if (promo.getRating() > 0) {
                appRating.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the Float into its decimal text, so 4.5 shows as 4.5
                // and 4 as 4.0; a rating of 0 or below leaves the view as the layout sets it.
                appRating.setText("" + promo.getRating());                
            }         
            
            // Zobrazeni zdarma
            if (promo.isFree() == false) {
                // Free is the default, so only a record with free set to false hides the free
                // label.
                appFree.setVisibility(View.GONE);                        
            }                        
            
            storeButton.setOnClickListener(new View.OnClickListener() {
                // Saves the promoted package and the click time before leaving, then opens the
                // store, reports the install click, refreshes RemoteConfig, closes the dialog and
                // tells the activity it closed.
                @Override
                public void onClick(View v) {

                    // Ulozeni balicku nainstalovane promo aplikace
                    RemoteConfig.setInstalledPromoPackage(promo.getBundleId());
                    
                    // Uloz si cas instalace promo aplikace
                    RemoteConfig.setPromoInstallTime(System.currentTimeMillis());
                    
                    // Otevri aplikaci v Google Play
                    Uri uri = Uri.parse("market://details?id=" + promo.getUrl().substring(promo.getUrl().lastIndexOf(promo.getBundleId())));
                    // The market URI above uses the url's tail from the last occurrence of the
                    // bundle id; when the url ends with the id after an id= parameter, the tail is
                    // exactly the package id.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);                
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK); // na google play se do historie neuklada
                    // Without a store app the record's full url is opened in a browser instead.
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // Neni nainstalovana aplikace google play, zobraz nahradni verzi z prohlizece
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getUrl())));                                            
                    }                                            
                    
                    // Google analytics
                    if (analyticsTracker != null) {
                        analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("promo")
                            .setAction("install")
                            .setLabel(promo.getName())
                            .build());
                    }                    
                    
                    // Firebase analytics
                    if (firebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putString("install", promo.getName());
                        firebaseAnalytics.logEvent("promo", params);
                    }                    
                    
                    // Obnoveni remote configu
                    RemoteConfig.refresh();
                    
                    // Zavreni dialogoveho okna
                    dialog.dismiss(); // zavri dialog
                    ((BaseActivity) context).onPromoDialogClosed();
                }

            });
            
            cancelButton.setOnClickListener(new View.OnClickListener() {
                // Cancel reports a close event, then finishes the activity in mode 2 or lets it
                // continue through onPromoDialogClosed in every other mode.
                @Override
                public void onClick(View v) {
                    
                    // Google analytics
                    if (analyticsTracker != null) {
                        analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("promo")
                            .setAction("close")
                            .setLabel(promo.getName())
                            .build());
                    }
                    
                    // Firebase analytics
                    if (firebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putString("close", promo.getName());
                        firebaseAnalytics.logEvent("promo", params);
                    }                                        
                    
                    // Zavrit dialog
                    dialog.cancel(); // zavrit dialogove okno
                    
                    // Zavrit aplikaci (po stisku zpet) nebo pokracovat
                    if (mode == 2) {
                        ((BaseActivity) context).finish(); // zavri aplikaci
                    } else {
                        ((BaseActivity) context).onPromoDialogClosed();
                    }
                }
            });
            
            // Aktualizuji si cas zobrazeni promo dialogu
            if (mode == 1) {
                // Modes 1 and 2 keep separate last-shown times, and every mode also updates the
                // last-dialog time that the rate dialog writes too.
                RemoteConfig.setLastPromoShow(System.currentTimeMillis());
            } else if (mode == 2) {
                RemoteConfig.setLastBackPressedPromoShow(System.currentTimeMillis());
            }
            // Cas zobrazeni posledniho dialogu
            RemoteConfig.setLastDialogShow(System.currentTimeMillis());            
        }
        else {
            // With no promotion the dialog already on screen is closed at once, and
            // onPromoDialogClosed is not called.
            dialog.cancel(); // zavrit dialogove okno
        }
    }
        
    // Dialog s vysvetlivkami
    public static void showCalendarHelpDialog(final Context context, String title, int type) {                
        // Priprava okna
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);                        
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        
        // Type 1 shows the icon legend, type 2 the help table trimmed to the enabled features, and
        // any other type the generic layout with only a title.
        switch (type) {
            case 1: view = inflater.inflate(R.layout.dialog_calendar_icons, null); break;
            case 2:
                view = inflater.inflate(R.layout.dialog_calendar_help, null);
                
                // Skryti nastaveni plodnych dnu pri tom, kdy nema byt zobrazena
                if (PinStore.intSettings.get(AppConstants.keyFunctionsFertileDays) == 0) {
                    // With fertile days off (stored 0), both the ovulation row and the fertile-day
                    // row are hidden.
                    view.findViewById(R.id.row_ovulation).setVisibility(View.GONE);
                    view.findViewById(R.id.row_fertile_day).setVisibility(View.GONE);
                } 
                // Skryti nastaveni intimity pri tom, kdy nema byt zobrazena
                if (PinStore.intSettings.get(AppConstants.keyFunctionsIntimacy) == 0) {
                    // With intimacy off (stored 0), row_intimacy and row_safety_days are hidden as
                    // well.
                    view.findViewById(R.id.row_intimacy).setVisibility(View.GONE);
                    view.findViewById(R.id.row_safety_days).setVisibility(View.GONE);                    
                }

                break; 
            default: view = inflater.inflate(R.layout.dialog_default, null);
        } 
        
        // Pripojeni layoutu
        builder.setView(view);
        
        // Nadpis okna
        TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
        // The close button has no listener and only dismisses; builder.show() below creates and
        // displays the dialog in one call.
        dialogTitle.setText(title);
        
        // Pridani tlacitka zavrit
        builder.setPositiveButton(R.string.close, null);
            
        // Zobrazeni okna        
        builder.show();        
    }
}
