/*
 * Thin wrappers over android.util.Log; only the one-argument i uses the fixed EjoySDK tag.
 */
package com.torbenix.ejoysdk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "EjoySDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
