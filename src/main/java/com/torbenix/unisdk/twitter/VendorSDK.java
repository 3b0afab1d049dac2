/*
 * Connects a script layer's JSON calls to Twitter sharing. jsonCast with CAST_INIT, or any share,
 * initializes the Twitter SDK once through the synchronized initializeTwitter. jsonSyncCall
 * answers platform-support queries. jsonAsyncCall wraps a callback id in a ShareCallback and
 * passes it to share, which either opens the tweet composer with text, the first image and a URL,
 * or opens a system text chooser. Every async result goes through onAsyncCallback to the
 * SDKDelegate stored in vendorInit, so vendorInit must run before any share can report back.
 */
package com.torbenix.unisdk.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoyFileProvider;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.torbenix.unisdk.ShareInterface;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase implements ShareInterface {
    private static final String TAG = "twitter#VendorSDK";
    private static final String vendor_name = "TWITTER";
    /**
     * Set only in vendorInit and read only by onAsyncCallback; it stays null until vendorInit
     * runs.
     */
    private SDKDelegate mDelegate;
    /**
     * Read and written only inside the synchronized initializeTwitter, and set true only after
     * Twitter.initialize returns, so a failed initialization is tried again on the next share or
     * CAST_INIT.
     */
    private boolean mInitFlag = false;

    /**
     * Interface for sharing
     */
    private static final String LUA_KEY_SHARE_TITLE = "title";
    private static final String LUA_KEY_SHARE_MESSAGE = "message";
    private static final String LUA_KEY_SHARE_URL = "content_url";
    private static final String LUA_KEY_SHARE_IMAGE_URL = "image_url";
    private static final String LUA_KEY_SHARE_MEDIA = "media";
    private static final String LUA_KEY_SHARE_MEDIA_TYPE = "type";
    private static final String LUA_KEY_SHARE_MEDIA_DATA = "data";
    /**
     * "twitter_share_timeline" opens the tweet composer in share, while "twitter_share_more" opens
     * a plain-text system chooser.
     */
    private static final String LUA_KEY_PLATFORM_TWITTER = "twitter_share_timeline";
    private static final String LUA_KEY_PLATFORM_MORE = "twitter_share_more";


    private static final String LUA_KEY_PLATFORM = "platform";

    /**
     * Function names sent by the script side and compared in jsonSyncCall, jsonCast and
     * jsonAsyncCall.
     */
    private final static String SYNC_IS_PLATFORM_SUPPORT = "SYNC_IS_PLATFORM_SUPPORT";
    private final static String CAST_INIT = "CAST_INIT";
    private final static String ASYNC_SHARE_TO_PLATFORM = "ASYNC_SHARE_TO_PLATFORM";

    private final static String LUA_KEY_SUPPORT = "support";


    @Override
    protected void vendorInit(Activity activity,JSONObject initParam,InitListener eventHandler,SDKDelegate delegate) {
        mDelegate = delegate;
        // Init reports success without touching the Twitter SDK; that setup is deferred to
        // initializeTwitter.
        onVendorInitSuccess();
    }

    /**
     * Lazily initializes Twitter with the current activity, at most once after a success;
     * exceptions are only printed, so callers go on even if it failed.
     */
    private synchronized void initializeTwitter() {
        if (mInitFlag) {
            return;
        }
        try {
            Twitter.initialize(getActivity());
            mInitFlag=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean isShareSupport(String platform) {
        // 设备上是否安装了twitter
        boolean pkgInstalled = DeviceInfoUtil.hasPkgInstalled(EjoySDK.getInstance().getCtx(), "com.twitter.android");
        // Both conditions must hold: a known platform key and the installed Twitter app. For
        // example, "twitter_share_more" returns false when the app is absent, even though its
        // branch in share only needs a chooser.
        return ((LUA_KEY_PLATFORM_TWITTER.equals(platform) || LUA_KEY_PLATFORM_MORE.equals(platform)) && pkgInstalled);
    }

    @Override
    public void share(final Activity activity, String platform, JSONObject shareParam, byte[] dataBuffer, final ShareCallback cb) {
        initializeTwitter();

        LogUtil.i("share params: " + shareParam.toString());
        // Missing keys give "" from optString, and title is only used by the chooser branch.
        final String title = shareParam.optString(LUA_KEY_SHARE_TITLE);
        final String message = shareParam.optString(LUA_KEY_SHARE_MESSAGE);

        if (LUA_KEY_PLATFORM_TWITTER.equals(platform)) {
            try {
                String url = shareParam.optString(LUA_KEY_SHARE_URL);
                TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                        .text(message);

                // 填写图片（只取第一个media）
                JSONArray mediaArray = shareParam.optJSONArray(LUA_KEY_SHARE_MEDIA);
                if (mediaArray != null && mediaArray.length() > 0) {
                    // Only the first media entry is read. getString throws if it has no "type"
                    // key, and the catch below turns that into onError.
                    JSONObject mediaItem = mediaArray.getJSONObject(0);
                    if (TextUtils.equals(mediaItem.getString(LUA_KEY_SHARE_MEDIA_TYPE), LUA_KEY_SHARE_IMAGE_URL)) {
                        String filePath = mediaItem.optString(LUA_KEY_SHARE_MEDIA_DATA);
                        if (!TextUtils.isEmpty(filePath)) {
                            LogUtil.i("twitter share imageUrl: " + filePath);
                            Uri fileUri = EjoyFileProvider.getFileUri(activity, new File(filePath));
                            // If no content Uri comes back for the file, the error is reported and
                            // the method returns before the composer is shown, so no success is
                            // sent.
                            if (fileUri == null) {
                                cb.onError(-1, "copy file to provider fail");
                                return;
                            }
                            builder.image(fileUri);
                        }
                    }
                }

                // An empty URL is skipped, while a malformed one throws MalformedURLException,
                // which is reported through onError.
                if (!TextUtils.isEmpty(url)) {
                    builder.url(new URL(url));
                }
                builder.show();
                // Success is reported as soon as the composer is shown, not when a tweet is
                // actually posted.
                cb.onSuccess(new JSONObject());
            } catch (Exception e) {
                e.printStackTrace();
                cb.onError(-1, e.getMessage());
            }
        } else if (LUA_KEY_PLATFORM_MORE.equals(platform)) {
            shareText(activity, title, message, cb);
        } else {
            cb.onError(-1, "not support platform=" + platform);
        }
    }

    public static void shareText(Context context, String title, String content, ShareCallback cb) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/*");
            if (!TextUtils.isEmpty(content)) {
                intent.putExtra(Intent.EXTRA_TEXT, content);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            Intent i = Intent.createChooser(intent, title);
            if (!(context instanceof Activity)) {
                // A chooser started from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK to
                // launch.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
            cb.onSuccess(new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
            cb.onError(-1, e.getMessage());
        }
    }

    @Override
    public void invite(final Activity activity, String platform,JSONObject inviteInfo, ShareCallback cb) {
    }

    @Override
    public String jsonSyncCall(String functionName, String params, byte[] data) {
        // toJson never returns null, so a missing platform becomes "" and is reported as
        // unsupported.
        JSONObject mParam = toJson(params);
        JSONObject result = new JSONObject();

        if (SYNC_IS_PLATFORM_SUPPORT.equals(functionName)) {
            String platform = mParam.optString(LUA_KEY_PLATFORM);
            boolean support = isShareSupport(platform);
            try {
                result.put(LUA_KEY_SUPPORT, support);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Any other function name returns "{}".
        return result.toString();
    }

    @Override
    public void jsonAsyncCall(final String platform, final int cbID, String params, byte[] data) {
        final JSONObject mParam = toJson(params);
        LogUtil.i(TAG, "jsonAsyncCall received, platform:" + platform);

        // The first argument is compared with the function-name constant, and the target platform
        // is read from the params' "platform" key.
        if (ASYNC_SHARE_TO_PLATFORM.equals(platform)) {
        	String sharePlatform = mParam.optString(LUA_KEY_PLATFORM);
 	       
			ShareCallback cb = new ShareCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					// Success always uses code 0, which onAsyncCallback sends as the top-level
					// "code".
					onAsyncCallback(cbID, true, json, 0, "分享成功");
				}
				
				@Override
				public void onError(int code, String msg) {
					onAsyncCallback(cbID, false, null, code, msg);
				}
				
				@Override
				public void onCancel() {
					onAsyncCallback(cbID, false, null, 5000002, "分享取消");
				}
			};
	        
	        
			// Uses the proxy's current activity rather than one from the caller.
			share(getActivity(), sharePlatform, mParam, data, cb);
        }

    }

    @Override
    public void jsonCast(String functionName, String params, byte[] data) {
        LogUtil.i(TAG, "jsonCast: " + functionName + " ,json: " + params);
        switch (functionName) {
            case CAST_INIT: {
                initializeTwitter();
                break;
            }
        }
    }

    /**
     * 从json解析
     */
    private static JSONObject toJson(String json) {
        // Empty or unparsable input returns an empty object, so callers can use opt* methods
        // without null checks.
        JSONObject j = new JSONObject();
        if (TextUtils.isEmpty(json)) {
            return j;
        }
        try {
            j = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    /**
     * Builds {"code": errCode, "body": ...}. On success body is the result; otherwise it is
     * {"error_code", "error_msg"}. For example, onError(-1, "not support platform=x") sends
     * {"code":-1,"body":{"error_code":-1,"error_msg":"not support platform=x"}}, while a
     * successful share sends {"code":0,"body":{}}.
     */
    private void onAsyncCallback(int callbackID, boolean succ, JSONObject result, int errCode,  String msg) {
        LogUtil.i(TAG, "onAsyncCallback, result:" + succ + ", data:" + result + ", code:" + errCode + ", msg:" + msg);

        JSONObject data = new JSONObject();
        try {
            data.put("error_code", errCode);
            data.put("error_msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // code 0成功, 其他失败
            JSONObject body = new JSONObject();
            body.put("code", errCode);
            body.put("body", succ ? result : data);
            LogUtil.i(TAG, "onAsyncCallback, " + body.toString());
            // Any exception from building the body or from the delegate call is only printed and
            // never reaches the caller.
            mDelegate.onAsyncCallResult(getSDKName(), callbackID, body.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSDKName() {
        // Passed as the source name with every async result in onAsyncCallback.
        return vendor_name;
    }

    @Override
    public String getSDKVersionName() {
        return "3.1.1";
    }
}
