/*
 * Acts as both the init listener and the delegate, so one list keeps the order of everything an
 * adapter reports. For example, it holds "init success" and then "AGORA EVT_JOIN_CHANNEL_SUCC
 * {...}".
 */
package com.torbenix.unisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's side in the tests: records what the adapters report, one line a call.
 */
public class RecordingDelegate implements SDKDelegate, InitListener {
    public final List<String> received = new ArrayList<>();

    @Override
    public void onInitSuccess() {
        received.add("init success");
    }

    @Override
    public void onAsyncCallResult(String sdkName, int callbackId, String json, byte[] data) {
        received.add(sdkName + " result " + callbackId + " " + json);
    }

    @Override
    public void onEvent(String sdkName, String eventName, String json, byte[] data) {
        received.add(sdkName + " " + eventName + " " + json);
    }

    public String last() {
        // Throws IndexOutOfBoundsException while nothing has been received; after init there is
        // always at least "init success".
        return received.get(received.size() - 1);
    }
}
