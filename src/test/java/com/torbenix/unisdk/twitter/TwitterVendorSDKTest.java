/*
 * Checks the Twitter adapter under Robolectric. setUp gives EjoySDK its context and inits the
 * adapter with a RecordingDelegate, and every share uses callback id 7, so results read "TWITTER
 * result 7 ...". Kit starts are counted from the Twitter tag's log lines, and the Twitter app is
 * made present through the shadow package manager. Started intents are read back from the shadow
 * activity.
 */
package com.torbenix.unisdk.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.unisdk.RecordingDelegate;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TwitterVendorSDKTest {
    private static final String SHARE = "ASYNC_SHARE_TO_PLATFORM";
    private static final String SUPPORT = "SYNC_IS_PLATFORM_SUPPORT";

    private Activity activity;
    private RecordingDelegate delegate;
    private VendorSDK sdk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EjoySDK.getInstance().setCtx(activity);
        delegate = new RecordingDelegate();
        sdk = new VendorSDK();
        sdk.init(activity, new JSONObject(), delegate, delegate);
    }

    private String share(String json) {
        sdk.jsonAsyncCall(SHARE, 7, json, null);
        return delegate.last();
    }

    /**
     * Builds a failure line: code -1 with a body holding error_code -1 and the message. For
     * example, error("x") gives TWITTER result 7
     * {"code":-1,"body":{"error_code":-1,"error_msg":"x"}}.
     */
    private static String error(String msg) throws Exception {
        JSONObject body = new JSONObject().put("error_code", -1).put("error_msg", msg);
        return "TWITTER result 7 " + new JSONObject().put("code", -1).put("body", body);
    }

    private void installTwitterApp() {
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registers com.twitter.android with the shadow package manager, so the adapter's
        // installed check finds it.
        shadowOf(activity.getPackageManager()).installPackage(twitter);
    }

    private int twitterStarts() {
        // Twitter.initialize logs one line under this tag each time it runs, so the count equals
        // the number of kit starts.
        return ShadowLog.getLogsForTag("Twitter").size();
    }

    @Test
    public void initReportsSuccess() {
        assertEquals(List.of("init success"), delegate.received);
    }

    @Test
    public void platformIsSupportedOnlyWithTwitterInstalled() {
        String timeline = "{\"platform\":\"twitter_share_timeline\"}";
        // Without the Twitter app installed, twitter_share_timeline is not supported.
        assertEquals("{\"support\":false}", sdk.jsonSyncCall(SUPPORT, timeline, null));

        installTwitterApp();
        assertEquals("{\"support\":true}", sdk.jsonSyncCall(SUPPORT, timeline, null));
        // Once the app is installed, both Twitter platforms are supported and facebook still is
        // not.
        assertEquals("{\"support\":true}", sdk.jsonSyncCall(SUPPORT, "{\"platform\":\"twitter_share_more\"}", null));
        assertEquals("{\"support\":false}", sdk.jsonSyncCall(SUPPORT, "{\"platform\":\"facebook\"}", null));
    }

    @Test
    public void platformSupportOfBadParamsOrOtherCalls() {
        installTwitterApp();
        // Empty or unparsable params give support false rather than an error, and an unknown sync
        // function answers {}.
        assertEquals("{\"support\":false}", sdk.jsonSyncCall(SUPPORT, "", null));
        assertEquals("{\"support\":false}", sdk.jsonSyncCall(SUPPORT, "{broken", null));
        assertEquals("{}", sdk.jsonSyncCall("SYNC_OTHER", "{\"platform\":\"twitter_share_more\"}", null));
    }

    @Test
    public void castInitStartsTwitterOnce() {
        // Two CAST_INIT casts followed by a share still start the kit only once.
        sdk.jsonCast("CAST_INIT", "{}", null);
        sdk.jsonCast("CAST_INIT", "{}", null);
        share("{\"platform\":\"twitter_share_more\"}");
        assertEquals(1, twitterStarts());
    }

    @Test
    public void shareStartsTwitterWithoutCastInit() {
        // A share starts the kit by itself when CAST_INIT was never cast.
        share("{\"platform\":\"twitter_share_more\"}");
        assertEquals(1, twitterStarts());
    }

    @Test
    public void tweetOpensComposerWithMessageUrlAndImageCopy() throws Exception {
        File image = File.createTempFile("shot", ".png");
        // These bytes are compared later with what the provider Uri reads back, which shows the
        // shared image is an exact copy.
        byte[] pixels = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(image.toPath(), pixels);
        JSONObject params = new JSONObject("{\"platform\":\"twitter_share_timeline\",\"message\":\"gg\","
                + "\"content_url\":\"https://example.com/game\"}")
                .put("media", new JSONArray().put(new JSONObject().put("type", "image_url").put("data", image.getPath())));

        // The result arrives as soon as the composer starts, with code 0 and an empty body.
        assertEquals("TWITTER result 7 {\"code\":0,\"body\":{}}", share(params.toString()));

        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        // message and content_url are joined by one space, as show() builds the text.
        assertEquals("gg https://example.com/game", tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri copy = tweet.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The authority is the app's package name plus .ejoyfileprovider, so the image went
        // through EjoyFileProvider.getFileUri.
        assertEquals("com.torbenix.unisdk.ejoyfileprovider", copy.getAuthority());
        // Reads through the ContentResolver, which reaches EjoyFileProvider.openFile for this
        // authority.
        try (InputStream in = activity.getContentResolver().openInputStream(copy)) {
            assertArrayEquals(pixels, in.readAllBytes());
        }
    }

    @Test
    public void shareErrorsReachTheDelegateAndShowNothing() throws Exception {
        // Each failure is reported as a result: a missing image file fails the copy, a content_url
        // without a scheme fails as a URL, a media entry without type passes on the JSON error
        // text, and an unknown platform is named.
        assertEquals(error("copy file to provider fail"), share("{\"platform\":\"twitter_share_timeline\","
                + "\"media\":[{\"type\":\"image_url\",\"data\":\"/no/such/shot.png\"}]}"));
        assertEquals(error("no protocol: not a url"),
                share("{\"platform\":\"twitter_share_timeline\",\"content_url\":\"not a url\"}"));
        assertEquals(error("No value for type"),
                share("{\"platform\":\"twitter_share_timeline\",\"media\":[{\"data\":\"/a.png\"}]}"));
        assertEquals(error("not support platform=facebook"), share("{\"platform\":\"facebook\"}"));
        // None of the failing shares started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareMoreStartsSystemChooserOverTextSend() {
        // twitter_share_more works without the Twitter app installed and opens the system chooser.
        assertEquals("TWITTER result 7 {\"code\":0,\"body\":{}}",
                share("{\"platform\":\"twitter_share_more\",\"title\":\"Victory\",\"message\":\"gg\"}"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A text-only send: title becomes the subject and message becomes the text.
        assertEquals("text/*", send.getType());
        assertEquals("gg", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Victory", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
