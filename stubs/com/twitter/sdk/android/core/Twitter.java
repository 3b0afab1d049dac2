/*
 * Stand-in for Twitter Kit's Twitter, which no registry reachable here serves: only the member that
 * this project calls, written from its caller.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public class Twitter {
    private static final String TAG = "Twitter";
    private static Context sContext;

    /**
     * Starts the kit for the app of the given context; a null context throws.
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Twitter.initialize: context must not be null");
        }
        sContext = context.getApplicationContext();
        Log.i(TAG, "Twitter initialized for " + sContext.getPackageName());
    }
}
