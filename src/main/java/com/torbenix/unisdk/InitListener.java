/*
 * Told through SDKProxyBase.onVendorInitSuccess that an adapter's vendor start-up succeeded.
 */
package com.torbenix.unisdk;

public interface InitListener {
    void onInitSuccess();
}
