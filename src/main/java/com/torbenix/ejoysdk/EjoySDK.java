/*
 * One eagerly created instance keeps the application context, never the activity passed in; getCtx
 * returns null until setCtx has run.
 */
package com.torbenix.ejoysdk;

import android.content.Context;

public class EjoySDK {
    private static final EjoySDK sInstance = new EjoySDK();
    private Context mCtx;

    public static EjoySDK getInstance() {
        return sInstance;
    }

    /**
     * Called by the host at start, with its activity; the application context is kept.
     */
    public void setCtx(Context context) {
        mCtx = context.getApplicationContext();
    }

    public Context getCtx() {
        return mCtx;
    }
}
