/*
 * Runs the host's steps in a game's order: give EjoySDK its context, build one delegate and one
 * init listener, init each adapter, then send casts, a sync query and an async share. Every
 * callback is printed as a HOST line, so the output shows what each adapter reported and in which
 * order.
 */
package com.torbenix.unisdk;

import android.app.Activity;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: does the game's part under Robolectric and prints what the adapters report.
 * Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the adapters' own logs, to standard output so
        // it interleaves with the HOST lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EjoySDK.getInstance().setCtx(activity);
        SDKDelegate delegate = new SDKDelegate() {
            @Override
            public void onAsyncCallResult(String sdkName, int callbackId, String json, byte[] data) {
                System.out.println("HOST result " + sdkName + " #" + callbackId + ": " + json);
            }

            @Override
            public void onEvent(String sdkName, String eventName, String json, byte[] data) {
                System.out.println("HOST event " + sdkName + " " + eventName + ": " + json);
            }
        };
        // One listener serves both adapters, so "HOST init success" prints once for each init.
        InitListener initListener = () -> System.out.println("HOST init success");

        // CAST_INIT_ENGINE comes first because, as the Agora tests show, join, mute and leave sent
        // before it reach no engine and report nothing.
        SDKProxyBase agora = new com.torbenix.unisdk.agora.VendorSDK();
        agora.init(activity, new JSONObject("{\"appId\":\"example-app\",\"logLevel\":\"info\"}"), initListener, delegate);
        agora.jsonCast("CAST_INIT_ENGINE", "{}", null);
        agora.jsonCast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"lobby\",\"uid\":\"player-1\",\"token\":\"t\"}", null);
        agora.jsonCast("CAST_MUTE_LOCAL", "{\"mute\":true}", null);
        agora.jsonCast("CAST_LEAVE_CHANNEL", "{}", null);
        // Prints {"value":true}, which is what the Agora tests expect for this name.
        System.out.println("HOST sync AGORA: "
                + agora.jsonSyncCall("SYNC_IS_COMPAT_NEW_API", "{\"name\":\"CAST_JOIN_CHANNEL_WITH_TOKEN\"}", null));

        SDKProxyBase twitter = new com.torbenix.unisdk.twitter.VendorSDK();
        twitter.init(activity, new JSONObject(), initListener, delegate);
        System.out.println("HOST sync TWITTER: "
                + twitter.jsonSyncCall("SYNC_IS_PLATFORM_SUPPORT", "{\"platform\":\"twitter_share_more\"}", null));
        // Callback id 1 comes back in the result line as #1. Per the Twitter tests, this share
        // opens the system chooser over a plain text send and reports code 0.
        twitter.jsonAsyncCall("ASYNC_SHARE_TO_PLATFORM", 1,
                "{\"platform\":\"twitter_share_more\",\"title\":\"Victory\",\"message\":\"gg\"}", null);
    }
}
