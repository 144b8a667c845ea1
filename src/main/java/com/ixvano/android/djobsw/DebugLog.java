package com.ixvano.android.djobsw;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class DebugLog {
    private static final String TAG = "DJOBSW";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
