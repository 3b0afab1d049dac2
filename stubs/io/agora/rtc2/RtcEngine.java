/*
 * Stand-in for the Agora voice SDK (io.agora.rtc2), which no registry reachable here serves and
 * whose engine is native code talking to Agora's servers: only the members this project calls,
 * written from its callers.
 */
package io.agora.rtc2;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps which connections are in a channel and calls their handlers for joins and leaves; every
 * other call only logs its name and arguments under TAG and succeeds.
 */
public class RtcEngine {
    static final String TAG = "AgoraStandIn";
    private static final int ERR_INVALID_ARGUMENT = 2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    private static final int ERR_LEAVE_CHANNEL_REJECTED = 18;
    private static final String MAIN_CONNECTION = "";
    private static RtcEngine sLastCreated;

    private final RtcEngineConfig mConfig;
    private final long mCreatedAt = SystemClock.elapsedRealtime();
    private final Map<String, IRtcEngineEventHandler> mJoined = new HashMap<>();

    RtcEngine(RtcEngineConfig config) {
        mConfig = config;
    }

    public static RtcEngine create(RtcEngineConfig config) throws Exception {
        if (TextUtils.isEmpty(config.mAppId)) {
            throw new IllegalArgumentException("create: " + getErrorDescription(ERR_INVALID_ARGUMENT) + ", empty appId");
        }
        log("create", config.mAppId, config.mLogConfig.level);
        sLastCreated = new RtcEngineEx(config);
        return sLastCreated;
    }

    /**
     * The handler of the engine created last: a run plays Agora's servers and other players
     * through it.
     */
    public static IRtcEngineEventHandler lastCreatedEventHandler() {
        return sLastCreated.mConfig.mEventHandler;
    }

    public static String getSdkVersion() {
        return "4.5.2 (stand-in)";
    }

    public static String getErrorDescription(int code) {
        switch (code) {
            case ERR_INVALID_ARGUMENT:
                return "invalid argument";
            case ERR_JOIN_CHANNEL_REJECTED:
                return "join channel rejected: already in a channel";
            case ERR_LEAVE_CHANNEL_REJECTED:
                return "leave channel rejected: not in a channel";
            default:
                return "unknown error " + code;
        }
    }

    static int log(String method, Object... args) {
        Log.i(TAG, method + "(" + TextUtils.join(", ", args) + ")");
        return 0;
    }

    static String connectionKey(RtcConnection connection) {
        return connection.channelId + "/" + connection.localUid;
    }

    int join(String connectionKey, String channelId, int uid, String userAccount, IRtcEngineEventHandler handler) {
        if (TextUtils.isEmpty(channelId)) {
            return -ERR_INVALID_ARGUMENT;
        }
        if (mJoined.containsKey(connectionKey)) {
            return -ERR_JOIN_CHANNEL_REJECTED;
        }
        mJoined.put(connectionKey, handler);
        if (userAccount != null) {
            handler.onLocalUserRegistered(uid, userAccount);
        }
        // The handler is called synchronously on the caller's thread, whereas the SDK reports a
        // join later on its own callback thread. Here elapsed counts from engine creation, not
        // from the join call.
        handler.onJoinChannelSuccess(channelId, uid, (int) (SystemClock.elapsedRealtime() - mCreatedAt));
        return 0;
    }

    int leave(String connectionKey) {
        IRtcEngineEventHandler handler = mJoined.remove(connectionKey);
        if (handler == null) {
            return -ERR_LEAVE_CHANNEL_REJECTED;
        }
        // The stats passed are empty, where the SDK fills in the call's statistics.
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    /**
     * Unlike the SDK, where the server assigns the uid for an account, this stub takes the
     * account's hash, masked to non-negative and raised to 1 if zero. It then reports the join at
     * once.
     */
    public int joinChannelWithUserAccount(String token, String channelId, String userAccount) {
        log("joinChannelWithUserAccount", channelId, userAccount);
        if (TextUtils.isEmpty(userAccount)) {
            return -ERR_INVALID_ARGUMENT;
        }
        // The engine picks a non-zero uid for the account.
        int uid = Math.max(1, userAccount.hashCode() & Integer.MAX_VALUE);
        return join(MAIN_CONNECTION, channelId, uid, userAccount, mConfig.mEventHandler);
    }

    public int joinChannel(String token, String channelId, String optionalInfo, int uid) {
        log("joinChannel", channelId, uid);
        return join(MAIN_CONNECTION, channelId, uid, null, mConfig.mEventHandler);
    }

    public int leaveChannel() {
        log("leaveChannel");
        return leave(MAIN_CONNECTION);
    }

    public int leaveChannel(LeaveChannelOptions options) {
        log("leaveChannel", options.stopAudioMixing, options.stopAllEffect, options.stopMicrophoneRecording);
        return leave(MAIN_CONNECTION);
    }

    public int muteLocalAudioStream(boolean muted) {
        return log("muteLocalAudioStream", muted);
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return log("muteRemoteAudioStream", uid, muted);
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return log("muteAllRemoteAudioStreams", muted);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return log("enableAudioVolumeIndication", interval, smooth, reportVad);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return log("adjustRecordingSignalVolume", volume);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return log("adjustPlaybackSignalVolume", volume);
    }

    public int setParameters(String parameters) {
        return log("setParameters", parameters);
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return log("setDefaultAudioRoutetoSpeakerphone", defaultToSpeaker);
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return log("setEnableSpeakerphone", enabled);
    }

    public int setAudioProfile(int profile) {
        return log("setAudioProfile", profile);
    }

    public int setAudioScenario(int scenario) {
        return log("setAudioScenario", scenario);
    }

    public int enableLocalAudio(boolean enabled) {
        return log("enableLocalAudio", enabled);
    }

    public int setChannelProfile(int profile) {
        return log("setChannelProfile", profile);
    }

    public int setClientRole(int role) {
        return log("setClientRole", role);
    }
}
