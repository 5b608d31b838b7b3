/*
 * Writes to Logcat under one tag. debug and error prefix the caller's simple class name, so source
 * must not be null, and debug joins its parts with no separator.
 */
package com.norvania.dianjinweb.core;

import android.util.Log;

/**
 * SDK日志
 */
public class SdkLog {
    private static final String TAG = "DianJin";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(Object source, String... msgs) {
        Log.d(TAG, source.getClass().getSimpleName() + ": " + android.text.TextUtils.join("", msgs));
    }

    public static void error(Object source, Throwable e) {
        Log.e(TAG, source.getClass().getSimpleName(), e);
    }
}
