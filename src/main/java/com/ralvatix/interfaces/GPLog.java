/*
 * Writes SDK messages to logcat at debug level under one tag.
 */
package com.ralvatix.interfaces;

import android.util.Log;

public class GPLog {
    private static final String TAG = "RALVATIX";

    public static void pushLog(String message) {
        Log.d(TAG, message);
    }
}
