/*
 * init stores the activity and the listener before handing off to vendorInit, so a subclass can
 * use getActivity and onVendorInitSuccess from inside vendorInit onward. Calls take three shapes:
 * jsonCast returns nothing, jsonSyncCall returns a JSON string, and jsonAsyncCall answers later
 * through the delegate with its callbackId. jsonAsyncCall and onActivityResult do nothing unless a
 * subclass overrides them.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of every vendor adapter. The host (the game) calls init once, then the adapter by function
 * name with JSON params; results go back through the SDKDelegate given to init.
 */
public abstract class SDKProxyBase {
    /**
     * Null until init runs.
     */
    private Activity mActivity;
    private InitListener mInitListener;

    public void init(Activity activity, JSONObject params, InitListener initListener, SDKDelegate delegate) {
        mActivity = activity;
        mInitListener = initListener;
        vendorInit(activity, params, initListener, delegate);
    }

    protected abstract void vendorInit(Activity activity, JSONObject params, InitListener initListener, SDKDelegate delegate);

    /**
     * Needs init to have stored a listener; called before init, or after init with a null
     * listener, this throws NullPointerException.
     */
    protected void onVendorInitSuccess() {
        mInitListener.onInitSuccess();
    }

    protected Activity getActivity() {
        return mActivity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public abstract void jsonCast(String functionName, String params, byte[] data);

    public abstract String jsonSyncCall(String functionName, String params, byte[] data);

    public void jsonAsyncCall(String functionName, int callbackId, String params, byte[] data) {
    }

    public abstract String getSDKName();

    public abstract String getSDKVersionName();
}
