/*
 * Writes debug and error messages under the "MusicApp" tag, with any extra tag appended after a
 * space, but only when DEBUG is true; while it stays false, nothing is logged.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.util.Log;

public final class Logger {
    private static final boolean DEBUG = false;

    private static final String TAG = "MusicApp";

    public static void logDebug(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static void logDebugWithTag(String tag, String msg) {
        if (DEBUG) Log.d(TAG + " " + tag, msg);
    }

    public static void logError(String msg) {
        if (DEBUG) Log.e(TAG, msg);
    }

    public static void logErrorWithTag(String tag, String msg) {
        if (DEBUG) Log.e(TAG + " " + tag, msg);
    }
}
