/*
 * Static logging helpers that print a fixed tag and the message between dash banners straight to
 * the standard streams, not to the Android log.
 */
package com.bradefen.media.common.utils;

import android.os.Handler;
import android.os.Looper;

public class DebugLog {
    private static final String TAG = "[NMP/Android] ";

    public static void d(String message) {
        System.out.println(TAG + "--------------------------" + message + "--------------------------");
    }

    /**
     * Only the e overloads and mainThreadErr write to standard error, while d, i and w all use
     * standard output.
     */
    public static void e(String message) {
        System.err.println(TAG + "--------------------------" + message + "--------------------------");
    }

    public static void e(String message, Throwable throwable) {
        System.err.println(TAG + "--------------------------" + message + "--------------------------");
        throwable.printStackTrace();
    }

    public static void i(String message) {
        System.out.println(TAG + "--------------------------" + message + "--------------------------");
    }

    public static void w(String message) {
        System.out.println(TAG + "--------------------------" + message + "--------------------------");
    }

    /**
     * Posts the print to the main looper, so it runs later on the main thread rather than before
     * this method returns.
     */
    public static void mainThreadErr(String message) {
        new Handler(Looper.getMainLooper()).post(() -> System.err.println(TAG + "--------------------------" + message + "--------------------------"));
    }
}
