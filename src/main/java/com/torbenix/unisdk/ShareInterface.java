/*
 * Describes a share channel: isShareSupport checks a platform name, and share and invite start the
 * action. They report through ShareCallback as success with JSON, an error code and message, or a
 * cancel.
 */
package com.torbenix.unisdk;

import android.app.Activity;

import org.json.JSONObject;

public interface ShareInterface {
    boolean isShareSupport(String platform);

    void share(Activity activity, String platform, JSONObject shareParam, byte[] dataBuffer, ShareCallback cb);

    void invite(Activity activity, String platform, JSONObject inviteInfo, ShareCallback cb);

    interface ShareCallback {
        void onSuccess(JSONObject json);

        void onError(int code, String msg);

        void onCancel();
    }
}
