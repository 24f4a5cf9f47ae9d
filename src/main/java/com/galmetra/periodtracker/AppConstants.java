/*
 * Holds the app's shared settings as public static fields: preference key strings, zero defaults,
 * a thirty-minute interval and the cycle-day numbers used for fertile-window math. None of the
 * fields is final, so any class can reassign them at run time, and every reader then sees the new
 * value. PinPadController uses keyToken, keyValue, keyValueRepeat and nullDefault as keys and
 * values in PinStore during PIN setup and entry.
 */
package com.galmetra.periodtracker;

public class AppConstants {

    //common settings - mandatory
    public static String packageName = "com.galmetra.periodtracker";
    public static Long appId = 7671613990323624306L;
    public static String storeUrl = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";

    public static String keyTimeLaunch = "timeLaunch";
    public static String keyIsRatedApp = "isRatedApp";
    public static String keyShowRateDialog = "showRateDialog";
    public static String keyLastShowRateDialog = "lastShowRateDialog";
    public static String keyDailyLastShowRateDialog = "dailyLastShowRateDialog";
    public static String keyLastShowInterstitial = "lastShowInterstitial";

    public static Long defaultValue = 0L;
    /**
     * 1000*60*30 = 1,800,000 milliseconds, which fits in an int.
     */
    public static int thirtyMinutesMillis = 1000*60*30; //30 минут
    public static Long defaultCounter = 0L;
    public static Long defaultStartTime = 0L;
    public static Long defaultLastRateTime = 0L;
    public static Long defaultDailyTime = 0L;
    public static Long defaultInterstitialTime = 0L;
    public static Long defaultPeriodicInterval = 60000L;
    public static int daysInWeek = 7;
    public static int minimumValue = 1;

    //app specific settings - mandatory
    public static String keyMenstruationLength = "menstruationLength";
    public static String keyCycleLength = "cycleLength";

    public static String keyFunctionsFertileDays = "functionsFertileDays";
    public static String keyFunctionsIntimacy = "functionsIntimacy";
    public static String keyFunctionsDayOfCycle = "functionsDayOfCycle";
    public static String keyNotificationMenstruation = "notificationMenstruation";
    public static String keyNotificationDelayMenstruation = "notificationDelayMenstruation";
    public static String keyNotificationFertileDays = "notificationFertileDays";
    public static String keyNotificationOvulation= "notificationOvulation";
    /**
     * Used to look up a value in PinStore.values that is appended to the typed PIN before hashing,
     * so the stored hash depends on both the digits and that stored value.
     */
    public static String keyToken = "token";
    public static String keyEnable = "enable";
    /**
     * keyValue holds the hash from the first PIN entry, and keyValueRepeat is written only when
     * the second entry hashes to the same value.
     */
    public static String keyValue = "value";
    public static String keyValueRepeat= "valueRepeat";
    public static String keyNumberAnswer = "numberAnswer";
    public static String keyAnswer = "answer";
    public static String keyFirstRun = "firstRun";
    public static String keyNotes = "notes";
    public static String keyMenstruationDays = "menstruationDays";
    public static String keyIntimity = "intimity";


    /**
     * Flags are stored as ints, 1 for on and 0 for off.
     */
    public static int defaultFlag = 1; //True
    public static int defaultEnabledValue = 0; //False

    public static int defaultVisible = 1;
    public static int zeroIndex = 1;
    public static int zeroCount = 0;
    public static String boolFalseText = "false";
    /**
     * Written to keyValue when the repeated PIN does not match, which drops the first hash before
     * setup restarts at step 1.
     */
    public static String nullDefault = null;

    public static int minCycleDay = 12;
    public static int maxCycleDay = 17;
    public static int ovulationDay = 15;
    /**
     * Derived from the bounds above: 12 - 4 = 8 and 17 + 4 = 21. These values are computed once,
     * when the class is initialized, so reassigning minCycleDay or maxCycleDay later does not
     * change them.
     */
    public static int fertileStartDay = minCycleDay - 4;
    public static int fertileEndDay = maxCycleDay + 4;
    public static int reminderDaysBefore = 9;
    public static int reminderDaysAfter = 7;
    public static int initialIndex = 0;
    public static int secondsPerMinute = 60;
    public static int minimumPeriodLength = 1;
    public static int minimumPregnancyStartDay = 0;
    public static int defaultCycleLength = 12;
    public static int defaultPeriodLength = 28;
    public static int defaultPregnancyDay = 18;
}
