// Stand-in for Firebase Analytics, which no registry here serves: each event goes to the Android
// log with its parameters instead of to the analytics service.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder fields = new StringBuilder();
        for (String key : params.keySet()) {
            fields.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", name + fields);
    }
}
