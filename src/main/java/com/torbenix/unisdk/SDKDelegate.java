/*
 * sdkName names the reporting adapter, such as AGORA or TWITTER, and callbackId echoes the id the
 * host gave jsonAsyncCall.
 */
package com.torbenix.unisdk;

/**
 * Implemented by the host; receives async call results and events of every vendor adapter.
 */
public interface SDKDelegate {
    void onAsyncCallResult(String sdkName, int callbackId, String json, byte[] data);

    void onEvent(String sdkName, String eventName, String json, byte[] data);
}
