/*
 * Offers a date stamp, plus string and int values kept in the private SharedPreferences file
 * "ralvatix". That file needs RALVATIX's context to be set.
 */
package com.ralvatix.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvatix.interfaces.RALVATIX;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GPUtil {
    private static final String PREFS_NAME = "ralvatix";

    /** 오늘 날짜 (yyyyMMdd) */
    public static String getCurrentDate() {
        // Locale.US keeps the eight digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static SharedPreferences getPreferences() {
        return RALVATIX.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getCacheDataString(String key) {
        // A missing key reads as "", so it cannot be told apart from a stored empty value.
        return getPreferences().getString(key, "");
    }

    public static void setCacheDataString(String key, String value) {
        // apply writes to disk in the background, but the new value is readable at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void setCacheDataInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
