/*
 * App data kept in memory as static maps and mirrored to one private SharedPreferences file: text
 * values such as the PIN fields, long and int settings, and per-day maps of menstruation starts,
 * intimacy and notes, the last three stored as Gson JSON. load must run first; it fills every map,
 * creates a random token on first use and derives cycleDays. Each setter updates its map and then
 * writes synchronously with commit, and changing starts recomputes cycleDays.
 */
package com.galmetra.periodtracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uloziste dat aplikace (PIN, nastaveni, dny cyklu a poznamky) v SharedPreferences
 */
public class PinStore {
    protected static String prefsName = "pinStore";
    protected static SharedPreferences prefs;

    protected static Map<String, String> values = new HashMap<>();
    protected static Map<String, Long> longSettings = new HashMap<>();
    protected static Map<String, Integer> intSettings = new HashMap<>();
    // Klicem dne je int ve formatu DialogHelper.dateFormat (yyyyMMdd)
    protected static TreeMap<Integer, Long> menstruationDays = new TreeMap<>();
    protected static Map<Integer, Boolean> intimacyDays = new HashMap<>();
    protected static Map<Integer, String> notes = new HashMap<>();
    /**
     * Derived from menstruationDays by updateCycleDays and never saved; maps a day key to its
     * cycle day number.
     */
    protected static Map<Integer, Integer> cycleDays = new HashMap<>();

    public static void load(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        for (String key : new String[]{AppConstants.keyToken, AppConstants.keyValue, AppConstants.keyValueRepeat, AppConstants.keyEnable}) {
            values.put(key, prefs.getString(key, AppConstants.nullDefault));
        }
        if (values.get(AppConstants.keyToken) == null) {
            // When no token is stored, a 130-bit random number is written in base 32, at most 26
            // characters, and saved so later loads keep it.
            saveValue(AppConstants.keyToken, new BigInteger(130, new SecureRandom()).toString(32));
        }

        for (String key : new String[]{AppConstants.keyTimeLaunch, AppConstants.keyIsRatedApp, AppConstants.keyShowRateDialog,
                AppConstants.keyLastShowRateDialog, AppConstants.keyDailyLastShowRateDialog}) {
            longSettings.put(key, prefs.getLong(key, AppConstants.defaultValue));
        }
        for (String key : new String[]{AppConstants.keyFunctionsFertileDays, AppConstants.keyFunctionsIntimacy, AppConstants.keyFunctionsDayOfCycle}) {
            intSettings.put(key, prefs.getInt(key, AppConstants.defaultFlag));
        }
        for (String key : new String[]{AppConstants.keyNotificationMenstruation, AppConstants.keyNotificationDelayMenstruation,
                AppConstants.keyNotificationFertileDays, AppConstants.keyNotificationOvulation}) {
            // Notification switches read with defaultEnabledValue, while the function switches
            // above use defaultFlag.
            intSettings.put(key, prefs.getInt(key, AppConstants.defaultEnabledValue));
        }

        // These assignments replace the map objects, so code must read the fields afresh rather
        // than keep earlier references.
        menstruationDays = readMap(AppConstants.keyMenstruationDays, new TypeToken<TreeMap<Integer, Long>>(){}.getType());
        intimacyDays = readMap(AppConstants.keyIntimity, new TypeToken<HashMap<Integer, Boolean>>(){}.getType());
        notes = readMap(AppConstants.keyNotes, new TypeToken<HashMap<Integer, String>>(){}.getType());
        updateCycleDays();
    }

    private static <T> T readMap(String key, Type type) {
        // A missing key reads as "{}", an empty map; Gson turns the JSON string keys back into
        // Integer.
        return new Gson().fromJson(prefs.getString(key, "{}"), type);
    }

    private static void saveMap(String key, Map<Integer, ?> map) {
        prefs.edit().putString(key, new Gson().toJson(map)).commit();
    }

    public static void saveValue(String key, String value) {
        values.put(key, value);
        // A null value is removed from storage but stays in values as null.
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }

    public static void setLongSetting(String key, Long value) {
        longSettings.put(key, value);
        prefs.edit().putLong(key, value).commit();
    }

    public static void setIntSetting(String key, int value) {
        intSettings.put(key, value);
        prefs.edit().putInt(key, value).commit();
        // Funkce meni znacky v kalendari
        MyCalendarView.refreshCalendar();
    }

    public static void setMenstruation(int dayKey, Long dayMillis) {
        if (dayMillis == null) {
            menstruationDays.remove(dayKey);
        } else {
            menstruationDays.put(dayKey, dayMillis);
        }
        saveMap(AppConstants.keyMenstruationDays, menstruationDays);
        updateCycleDays();
    }

    public static void setIntimacy(int dayKey, boolean intimacy) {
        if (intimacy) {
            intimacyDays.put(dayKey, true);
        } else {
            intimacyDays.remove(dayKey);
        }
        saveMap(AppConstants.keyIntimity, intimacyDays);
    }

    public static void setNote(int dayKey, String note) {
        // An empty note deletes the entry, so the calendar shows no note mark; unlike
        // setIntSetting, the day setters leave the redraw to the caller, as UpdateNoteActivity
        // does.
        if (note == null || note.isEmpty()) {
            notes.remove(dayKey);
        } else {
            notes.put(dayKey, note);
        }
        saveMap(AppConstants.keyNotes, notes);
    }

    // Kazdy zacatek menstruace je 1. den cyklu, dny se pocitaji az do dne pred dalsim zacatkem,
    // po poslednim zacatku po dobu defaultPeriodLength dni
    protected static void updateCycleDays() {
        cycleDays.clear();
        for (Map.Entry<Integer, Long> start : menstruationDays.entrySet()) {
            Integer nextStart = menstruationDays.higherKey(start.getKey());
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(start.getValue());
            int dayKey = start.getKey();
            // Walks one calendar day at a time from the start's stored time, turning each day into
            // a yyyyMMdd key; since those numbers sort like dates, dayKey < nextStart stops on the
            // day before the next start. Example: starts on the 1st and 20th of a month number the
            // 1st to 19th as days 1 to 19, and from the 20th, the last start, days 1 to
            // defaultPeriodLength follow (28 in the calendar tests).
            for (int cycleDay = 1; nextStart == null ? cycleDay <= AppConstants.defaultPeriodLength : dayKey < nextStart; cycleDay++) {
                cycleDays.put(dayKey, cycleDay);
                day.add(Calendar.DATE, 1);
                dayKey = Integer.parseInt(DialogHelper.dateFormat.format(day.getTime()));
            }
        }
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // %064x keeps the leading zeros that BigInteger drops, so the result is always 64
            // lowercase hex digits.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
