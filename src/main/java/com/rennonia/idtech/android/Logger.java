package com.rennonia.idtech.android;

import android.util.Log;

/**
 * The SDK's Logcat output.
 */
public class Logger {
    public void d(String tag, String message) {
        Log.d(tag, message);
    }
}
