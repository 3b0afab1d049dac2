/*
 * Connects a host layer that speaks in named JSON calls to the Agora RTC voice engine. vendorInit
 * only stores the delegate, appId and logLevel and reports success; the engine is created later,
 * when jsonCast receives CAST_INIT_ENGINE, and every handler returns silently until then. jsonCast
 * routes each call name to a private handler that parses the JSON and calls the engine; failed
 * return codes and all engine callbacks go back as JSON strings through mDelegate.onEvent. The
 * join calls and the user-info callbacks share two uid/player maps, and a join counter decides
 * when uidToPlayerId is cleared.
 */
package com.torbenix.unisdk.agora;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.LeaveChannelOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase
{
    /**
     * Used only as the log tag; vendor_name, which has the same value, is passed as the first
     * argument of every onEvent call and is also returned by getSDKName.
     */
    private static final String tag = "AGORA";
    private static final String vendor_name = "AGORA";

    /**
     * Call names that jsonCast compares against call_name; CAST_ADD_LISTENER and
     * CAST_REMOVE_LISTENER are accepted but do nothing.
     */
    private static final String CAST_INIT_ENGINE = "CAST_INIT_ENGINE";
    private static final String CAST_JOIN_CHANNEL = "CAST_JOIN_CHANNEL";
    private static final String CAST_LEAVE_CHANNEL = "CAST_LEAVE_CHANNEL";
    private static final String CAST_ADD_LISTENER = "CAST_ADD_LISTENER"; //profile
    private static final String CAST_REMOVE_LISTENER = "CAST_REMOVE_LISTENER"; //profile
    private static final String CAST_ENABLE_AUDIO_VOLUME_INDICATION = "CAST_ENABLE_AUDIO_VOLUME_INDICATION";
    private static final String CAST_MUTE_LOCAL = "CAST_MUTE_LOCAL";
    private static final String CAST_MUTE_REMOTE = "CAST_MUTE_REMOTE";
    private static final String CAST_MUTE_REMOTE_ALL = "CAST_MUTE_REMOTE_ALL";
    private static final String CAST_LEAVE_CHANNEL_EX = "CAST_LEAVE_CHANNEL_EX";
    private static final String CAST_MUTE_LOCAL_EX = "CAST_MUTE_LOCAL_EX";
    private static final String CAST_MUTE_REMOTE_EX = "CAST_MUTE_REMOTE_EX";
    private static final String CAST_MUTE_REMOTE_ALL_EX = "CAST_MUTE_REMOTE_ALL_EX";
    private static final String CAST_ADJUST_RECORD_VOLUME = "CAST_ADJUST_RECORD_VOLUME";
    private static final String CAST_ADJUST_PLAYING_VOLUME = "CAST_ADJUST_PLAYING_VOLUME";
    private static final String CAST_SET_PARAMETERS = "CAST_SET_PARAMETERS";
    private static final String CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER = "CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER";
    private static final String CAST_SET_AUDIO_PROFILE = "CAST_SET_AUDIO_PROFILE";
    private static final String CAST_SET_AUDIO_SCENARIO = "CAST_SET_AUDIO_SCENARIO";
    private static final String CAST_ENABLE_LOCAL_AUDIO = "CAST_ENABLE_LOCAL_AUDIO";
    private static final String CAST_SET_CHANNEL_PROFILE = "CAST_SET_CHANNEL_PROFILE";
    private static final String CAST_SET_CLIENT_ROLE = "CAST_SET_CLIENT_ROLE";
    private static final String CAST_JOIN_CHANNEL_WITH_TOKEN = "CAST_JOIN_CHANNEL_WITH_TOKEN";
    private static final String CAST_JOIN_CHANNEL_EX = "CAST_JOIN_CHANNEL_EX";
    private static final String CAST_SET_ENABLE_SPEAKER = "CAST_SET_ENABLE_SPEAKER";

    /**
     * Event names passed to mDelegate.onEvent; leave failures use the literal
     * "EVT_LEAVE_CHANNEL_FAIL" instead of a constant here.
     */
    private static final String EVT_AUDIO_VOLUME_INDICATION = "EVT_AUDIO_VOLUME_INDICATION";
    private static final String EVT_JOIN_CHANNEL_SUCC = "EVT_JOIN_CHANNEL_SUCC";
    private static final String EVT_JOIN_CHANNEL_FAIL = "EVT_JOIN_CHANNEL_FAIL";
    private static final String EVT_USER_JOINED = "EVT_USER_JOINED";
    private static final String EVT_USER_MUTED = "EVT_USER_MUTED";
    private static final String EVT_USER_OFFLINE = "EVT_USER_OFFLINE";
    private static final String EVT_LEAVE_CHANNEL_SUCC = "EVT_LEAVE_CHANNEL_SUCC";
    private static final String EVT_CONNECTION_LOST = "EVT_CONNECTION_LOST";
    private static final String EVT_ERROR = "EVT_ERROR";
    private static final String EVT_CONNECTION_STATE_CHANGED = "EVT_CONNECTION_STATE_CHANGED";
    private static final String EVT_REJOIN_CHANNEL_SUCC = "EVT_REJOIN_CHANNEL_SUCC";
    private static final String EVT_LOCAL_AUDIO_STATE_CHANGED = "EVT_LOCAL_AUDIO_STATE_CHANGED";

    /**
     * The only call name that jsonSyncCall answers; it reports which join style the host may use.
     */
    private static final String SYNC_IS_COMPAT_NEW_API = "SYNC_IS_COMPAT_NEW_API";

    /**
     * Set once in vendorInit and receives every failure report and engine event produced by this
     * class.
     */
    private SDKDelegate mDelegate;
    /**
     * Stays null until CAST_INIT_ENGINE succeeds and is never reset to null afterwards, so
     * isEngineNotInit gates every handler on that one call.
     */
    private RtcEngineEx mRtcEngine;
    /**
     * appId and logLevel keep their "" defaults when vendorInit finds no matching key, because the
     * JSONException is caught and ignored.
     */
    private String appId = "";
    private String logLevel = "";

    /**
     * These two maps translate in both directions between engine int uids and player id strings.
     * The token and Ex joins and the user-info callbacks fill them; muteRemote and every event
     * carrying "uid" read them. Only uidToPlayerId is cleared, once the last joined connection
     * is left.
     */
    private SparseArray<String> uidToPlayerId = new SparseArray<>();
    private Map<String, Integer> playerToUid = new HashMap<>();
    /**
     * Number of connections the engine has confirmed joining; it goes up in onJoinChannelSuccess
     * and down in onLeaveChannel, and uidToPlayerId is cleared when it reaches zero.
     */
    private int joinedConnections = 0;

    private boolean isEngineNotInit() {
        return mRtcEngine == null;
    }

    /**
     * Reads the two keys in separate try blocks, so a missing appId does not stop logLevel from
     * being read, and success is reported even if both are missing.
     */
    @Override
    protected void vendorInit(Activity mContext, JSONObject params, InitListener initListener, SDKDelegate uniCallback)
    {
        mDelegate = uniCallback;
        try {
            // getString throws when the key is absent, which leaves appId as "" and produces a
            // config with an empty app id when the engine is created later.
            appId = params.getString("appId");
            LogUtil.i(tag, "appId: " + appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            logLevel = params.getString("logLevel");
            LogUtil.i(tag, "logLevel: " + logLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //report success right away; the engine itself is created on CAST_INIT_ENGINE
        onVendorInitSuccess();
    }
    /*
    initialization.
     */
    private void initializeAgoraEngine(Activity mContext) {
        // A second CAST_INIT_ENGINE is a no-op once the engine exists, so config changes made
        // after that call are never applied.
        if (!isEngineNotInit()) {
            return;
        }
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = mContext;
            config.mAppId = appId;
            // The same handler instance later goes to joinChannelEx as well, so every connection
            // reports through one set of callbacks.
            config.mEventHandler = mRtcEventHandler;
            // Matching ignores case, so "WARN" selects the warn level; any other value, including
            // "" or "debug", falls to LOG_LEVEL_NONE.
            if ("info".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_INFO);
            } else if ("warn".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_WARN);
            } else if ("error".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_ERROR);
            } else if ("fatal".equalsIgnoreCase(logLevel)) {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_FATAL);
            } else {
                config.mLogConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_NONE);
            }
            // The cast to RtcEngineEx is what lets the Ex handlers call joinChannelEx,
            // leaveChannelEx and the per-connection mute methods.
            mRtcEngine = (RtcEngineEx) RtcEngine.create(config);
            String sdkVersion = RtcEngineEx.getSdkVersion();
            LogUtil.i(tag, "agora sdk version: " + sdkVersion);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /*
    Join a channel.
     */
    private void joinChannel(String json) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            // An absent token is passed as null, extData is only logged, and a missing uid joins
            // with the empty account "".
            String token = params.has("token") ? params.getString("token") : null;
            // voice_channel is required; without it getString throws, the catch swallows it, and
            // no fail event is sent.
            String voice_channel = params.getString("voice_channel");
            String extData = params.has("extData") ? params.getString("extData") : "";
            String uid = params.has("uid") ? params.getString("uid") : "";
            // The token is masked as "***" so it never reaches the log.
            LogUtil.i(tag, "token: " + (token != null ? "***" : null) +
                    " ,channel: " + voice_channel +
                    " ,extData: " + extData +
                    " ,playerId: " + uid);
            // Only a synchronous negative return becomes EVT_JOIN_CHANNEL_FAIL, with the code kept
            // negative and the message looked up with its positive form, e.g. -2 gives code -2 and
            // getErrorMsg(2); success arrives later through onJoinChannelSuccess.
            int retCode = mRtcEngine.joinChannelWithUserAccount(token, voice_channel, uid);
            if (retCode < 0) {
                JSONObject jObj = new JSONObject();
                jObj.put("code", retCode);
                jObj.put("message", getErrorMsg(-retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jObj.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    use this way to join voice channel
     */
    private void joinChannelWithToken(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            String token = params.has("token") ? params.getString("token") : null;
            String voice_channel = params.getString("voice_channel");
            String extData = params.has("extData") ? params.getString("extData") : "";

            // playerId falls back to "" when "uid" is missing, so a voice_user_id sent alone is
            // mapped to the empty player id.
            String playerId = params.has("uid") ? params.getString("uid") :"";
            //use an int uid field for the new method.
            int uidFromVoiceUserId = 0;
            if (params.has("voice_user_id"))
            {
                uidFromVoiceUserId = params.getInt("voice_user_id");
                if (playerId != null)
                {
                    // Example: {"voice_user_id":1234,"uid":"p1"} stores 1234→"p1" and "p1"→1234,
                    // so onUserJoined for 1234 reports uid "p1" and muteRemote with uid "p1"
                    // resolves to 1234.
                    uidToPlayerId.put(uidFromVoiceUserId, playerId);
                    playerToUid.put(playerId, uidFromVoiceUserId);
                }
            }
            LogUtil.i(tag, "token: " + (token != null ? "***" : null) +
                    " ,channel: " + voice_channel +
                    " ,extData: " + extData +
                    " ,uidInt: " + uidFromVoiceUserId);
            // The empty third argument is the optional-info string; the return code is handled as
            // in joinChannel.
            int retCode = mRtcEngine.joinChannel(token, voice_channel, "", uidFromVoiceUserId);
            if (retCode < 0) {
                JSONObject jObj = new JSONObject();
                jObj.put("code", retCode);
                jObj.put("message", getErrorMsg(-retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jObj.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    Joins a channel through a separate connection with media options.
     */
    private void joinChannelEx(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            String token = params.has("token") ? params.getString("token") : null;
            String voice_channel = params.getString("voice_channel");
            String uid = params.has("uid") ? params.getString("uid") :"";
            //use an int uid field for the new method.
            int uidFromVoiceUserId = 0;
            if (params.has("voice_user_id"))
            {
                uidFromVoiceUserId = params.getInt("voice_user_id");
                if (uid != null)
                {
                    uidToPlayerId.put(uidFromVoiceUserId, uid);
                    playerToUid.put(uid, uidFromVoiceUserId);
                }
            }

            // Without "options" the engine's ChannelMediaOptions defaults are used; only the five
            // keys checked below are read and any others are ignored.
            JSONObject options = params.has("options") ? params.getJSONObject("options") : null;
            ChannelMediaOptions mediaOptions = new ChannelMediaOptions();

            if (options != null) {
                if (options.has("publishMicrophoneTrack")) {
                    mediaOptions.publishMicrophoneTrack = options.getBoolean("publishMicrophoneTrack");
                }
                if (options.has("autoSubscribeAudio")) {
                    mediaOptions.autoSubscribeAudio = options.getBoolean("autoSubscribeAudio");
                }
                if (options.has("enableAudioRecordingOrPlayout")) {
                    mediaOptions.enableAudioRecordingOrPlayout = options.getBoolean("enableAudioRecordingOrPlayout");
                }
                if (options.has("channelProfile")) {
                    // channelProfile and clientRoleType are forwarded as raw ints with no
                    // validation here.
                    mediaOptions.channelProfile = options.getInt("channelProfile");
                }
                if (options.has("clientRoleType")) {
                    mediaOptions.clientRoleType = options.getInt("clientRoleType");
                }
                LogUtil.i(tag, "joinChannelEx - options: " + options.toString());
            }
            // Later Ex calls rebuild this connection from voice_channel and voice_user_id, so they
            // must send the same pair to address it.
            RtcConnection connection = new RtcConnection(voice_channel, uidFromVoiceUserId);
            LogUtil.i(tag, "joinChannelEx - token: " + (token != null ? "***" : null)
                    + ", connection: [channelId=" + connection.channelId + ", localUid=" + connection.localUid + "]");
            // Passing mRtcEventHandler makes the callbacks for this connection go to the shared
            // handler, so its successful join also raises joinedConnections.
            int retCode = mRtcEngine.joinChannelEx(token, connection, mediaOptions, mRtcEventHandler);
            if (retCode < 0) {
                JSONObject jObj = new JSONObject();
                jObj.put("code", retCode);
                jObj.put("message", getErrorMsg(-retCode));
                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_FAIL, jObj.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    leave a channel.
     */
    private void leaveChannel(String json) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            int ret;
            if (!params.has("options")) {
                ret = mRtcEngine.leaveChannel();
            } else {
                // Only stopAudioMixing, stopAllEffect and stopMicrophoneRecording are read; fields
                // not given keep the LeaveChannelOptions defaults.
                JSONObject options = params.getJSONObject("options");
                LeaveChannelOptions leaveChannelOptions = new LeaveChannelOptions();
                if (options.has("stopAudioMixing")) {
                    leaveChannelOptions.stopAudioMixing = options.getBoolean("stopAudioMixing");
                }
                if (options.has("stopAllEffect")) {
                    leaveChannelOptions.stopAllEffect = options.getBoolean("stopAllEffect");
                }
                if (options.has("stopMicrophoneRecording")) {
                    leaveChannelOptions.stopMicrophoneRecording = options.getBoolean("stopMicrophoneRecording");
                }
                ret = mRtcEngine.leaveChannel(leaveChannelOptions);
            }
            // Any non-zero return sends EVT_LEAVE_CHANNEL_FAIL with the raw code and the message
            // for its negation, e.g. -7 gives getErrorMsg(7); a successful leave is reported later
            // by onLeaveChannel.
            if (ret == 0) {
                LogUtil.i(tag, "leave channel api call succ");
            } else {
                JSONObject jObj = new JSONObject();
                jObj.put("code", ret);
                jObj.put("message", getErrorMsg(-ret));
                mDelegate.onEvent(vendor_name, "EVT_LEAVE_CHANNEL_FAIL", jObj.toString(), null);
                LogUtil.e(tag, "leave channel api call fail, retCode=" + ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Leaves the channel.
     */
    private void leaveChannelEx(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            final JSONObject params = new JSONObject(json);

            final String voice_channel = params.getString("voice_channel");
            final int localUid = params.getInt("voice_user_id"); //the local user's uid
            RtcConnection connection = new RtcConnection(voice_channel,localUid);
            LogUtil.i(tag, "leaveChannelEx - connection: [channelId=" + connection.channelId + ", localUid=" + connection.localUid + "]");

            int ret;
            // Options are read the same way as in leaveChannel, and failures use the same event
            // name, so the host cannot tell from the name which connection failed.
            if (params.has("options"))
            {
                JSONObject options = params.getJSONObject("options");
                LeaveChannelOptions leaveChannelOptions = new LeaveChannelOptions();
                if (options.has("stopAudioMixing")) {
                    leaveChannelOptions.stopAudioMixing = options.getBoolean("stopAudioMixing");
                }
                if (options.has("stopAllEffect")) {
                    leaveChannelOptions.stopAllEffect = options.getBoolean("stopAllEffect");
                }
                if (options.has("stopMicrophoneRecording")) {
                    leaveChannelOptions.stopMicrophoneRecording = options.getBoolean("stopMicrophoneRecording");
                }
                ret = mRtcEngine.leaveChannelEx(connection, leaveChannelOptions);
            }
            else
            {
                ret = mRtcEngine.leaveChannelEx(connection);
            }

            if (ret == 0)
            {
                LogUtil.i(tag, "leave channel ex api call succ");
            } else
            {
                JSONObject jObj = new JSONObject();
                jObj.put("code", ret);
                jObj.put("message", getErrorMsg(-ret));
                mDelegate.onEvent(vendor_name, "EVT_LEAVE_CHANNEL_FAIL", jObj.toString(), null);
                LogUtil.e(tag, "leave channel ex api call fail, retCode=" + ret);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(tag,"leave channel ex has exception: " + e.getMessage());
        }
    }

    /**
     * Turns on periodic volume reports, which arrive through onAudioVolumeIndication.
     */
    private void enableAudioVolumeIndication(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            // Defaults to a 1000 interval and smoothing 3 when the keys are absent; the final true
            // also asks the engine to report local voice activity (vad).
            int interval = params.has("interval") ? params.getInt("interval") : 1000;
            int smooth = params.has("smooth") ? params.getInt("smooth") : 3;
            mRtcEngine.enableAudioVolumeIndication(interval, smooth, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" before the engine exists; otherwise it asks the engine for the text of a positive
     * code, which is why the join and leave paths negate their return values while onError passes
     * its code unchanged.
     */
    private String getErrorMsg(int errorCode)
    {
        if (isEngineNotInit()) {
            return "";
        }
        return RtcEngine.getErrorDescription(errorCode);
    }

    /**
     * Without a "mute" key the call does nothing; getBoolean throws on a non-boolean value and the
     * exception is only printed.
     */
    private void muteLocal(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            if (params.has("mute"))
            {
                boolean mute = params.getBoolean("mute");
                mRtcEngine.muteLocalAudioStream(mute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutes the local stream on one Ex connection; voice_channel and voice_user_id are read before
     * "mute", so a missing pair aborts the call even when mute is present.
     */
    private void muteLocalEx(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            String voice_channel = params.getString("voice_channel");
            int localUid = params.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(voice_channel, localUid);
            if (params.has("mute"))
            {
                boolean mute = params.getBoolean("mute");
                mRtcEngine.muteLocalAudioStreamEx(mute, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both "mute" and "uid"; an int voice_user_id, when present, takes priority and the
     * player id is ignored.
     */
    private void muteRemote(String json) {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            if (params.has("mute") && params.has("uid")) {
                boolean mute = params.getBoolean("mute");
                if (params.has("voice_user_id"))
                {
                    int voice_user_id_from = params.getInt("voice_user_id");
                    mRtcEngine.muteRemoteAudioStream(voice_user_id_from, mute);
                }
                else
                {
                    // Falls back to the player id map. Example: {"mute":true,"uid":"p1"} with
                    // "p1"→1234 mutes uid 1234; an unknown player id is only logged and nothing is
                    // muted.
                    String playerId = params.getString("uid");
                    if (playerToUid.containsKey(playerId))
                    {
                        int agoraUid = playerToUid.get(playerId);
                        mRtcEngine.muteRemoteAudioStream(agoraUid, mute);
                    }
                    else
                    {
                        LogUtil.i(tag, "mute remote fail, playerToUid not contain the playerId");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutes one remote int uid on one Ex connection; target_voice_user_id, voice_channel and
     * voice_user_id are all required and read before "mute" is checked.
     */
    private void muteRemoteEx(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            int target_voice_user_id = params.getInt("target_voice_user_id");
            String voice_channel = params.getString("voice_channel");
            int localUid = params.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(voice_channel, localUid);
            if (params.has("mute"))
            {
                boolean mute = params.getBoolean("mute");
                mRtcEngine.muteRemoteAudioStreamEx(target_voice_user_id, mute, connection);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "mute remote ex exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mutes or unmutes every remote stream on the main connection when "mute" is present.
     */
    private void muteRemoteAll(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            if (params.has("mute"))
            {
                // optBoolean turns a value it cannot read as a boolean into false, so
                // {"mute":"yes"} unmutes instead of failing.
                final boolean mute = params.optBoolean("mute");
                mRtcEngine.muteAllRemoteAudioStreams(mute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as muteRemoteAll for one Ex connection; the channel and local uid are required, and a
     * non-boolean mute reads as false.
     */
    private void muteRemoteAllEx(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            String voice_channel = params.getString("voice_channel");
            int localUid = params.getInt("voice_user_id");
            RtcConnection connection = new RtcConnection(voice_channel,localUid);
            if (params.has("mute"))
            {
                final boolean mute = params.optBoolean("mute");
                mRtcEngine.muteAllRemoteAudioStreamsEx(mute, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "enable" key turns the speakerphone on.
     */
    private void setEnableSpeakerphone(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final boolean enabled = params.optBoolean("enable", true);
            mRtcEngine.setEnableSpeakerphone(enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "volume" is required and is passed unchanged, with no range check here.
     */
    private void adjustRecordVolume(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int volume = params.getInt("volume");
            mRtcEngine.adjustRecordingSignalVolume(volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as adjustRecordVolume but for playback volume.
     */
    private void adjustPlayingVolume(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int volume = params.getInt("volume");
            mRtcEngine.adjustPlaybackSignalVolume(volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The "params" string is passed to the engine verbatim.
     */
    private void setParameters(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final String parameters = params.getString("params");
            mRtcEngine.setParameters(parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "default_to_speaker" key routes audio to the speaker by default.
     */
    private void setDefaultAudioRoutetoSpeakerphone(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final boolean defaultToSpeaker = params.optBoolean("default_to_speaker", true);
            mRtcEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both profile and scenario in one call; since scenario defaults to 0, this overwrites an
     * earlier CAST_SET_AUDIO_SCENARIO unless the JSON repeats it.
     */
    private void setAudioProfile(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int audioProfile = params.optInt("profile", 3);
            final int scenario = params.optInt("scenario", 0);
            mRtcEngine.setAudioProfile(audioProfile);
            mRtcEngine.setAudioScenario(scenario);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "scenario" key sets the scenario to 0.
     */
    private void setAudioScenario(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int scenario = params.optInt("scenario", 0);
            mRtcEngine.setAudioScenario(scenario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A missing "enable" key enables local audio capture.
     */
    private void enableLocalAudio(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final boolean enabled = params.optBoolean("enable", true);
            mRtcEngine.enableLocalAudio(enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "profile" is required; if it is absent, nothing is sent to the engine.
     */
    private void setChannelProfile(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int profile = params.getInt("profile");
            mRtcEngine.setChannelProfile(profile);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * "role" is required and forwarded as a raw int.
     */
    private void setClientRole(String json)
    {
        if (isEngineNotInit()) {
            return;
        }
        try {
            JSONObject params = new JSONObject(json);
            final int role = params.getInt("role");
            mRtcEngine.setClientRole(role);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Dispatches an asynchronous call by its name; results are reported through
     *  mDelegate.onEvent(vendor_name, event_name, json, data).
     */
    @Override
    public void jsonCast(String call_name, String json, byte[] data)
    {
        LogUtil.i(tag, "jsoncast calltype: " + call_name + ",json: " + json);
        if (TextUtils.equals(call_name, CAST_INIT_ENGINE))
        {
            // If no Activity is available the engine is not created, and every later cast stays a
            // no-op until CAST_INIT_ENGINE is sent again.
            final Activity mContext = getActivity();
            if(mContext != null) {
                initializeAgoraEngine(mContext);
            }
        }
        else if(TextUtils.equals(call_name, CAST_JOIN_CHANNEL))
        {
            joinChannel(json);
        }
        else if (TextUtils.equals(call_name, CAST_LEAVE_CHANNEL))
        {
            leaveChannel(json);
        }
        else if (TextUtils.equals(call_name, CAST_LEAVE_CHANNEL_EX))
        {
            leaveChannelEx(json);
        }
        else if (TextUtils.equals(call_name, CAST_ADD_LISTENER))
        {
            // nothing to do
        }
        else if (TextUtils.equals(call_name, CAST_REMOVE_LISTENER))
        {
            // nothing to do
        }
        else if (TextUtils.equals(call_name, CAST_ENABLE_AUDIO_VOLUME_INDICATION))
        {
            enableAudioVolumeIndication(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_LOCAL))
        {
            muteLocal(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_LOCAL_EX))
        {
            muteLocalEx(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_REMOTE))
        {
            muteRemote(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_REMOTE_EX))
        {
            muteRemoteEx(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_REMOTE_ALL))
        {
            muteRemoteAll(json);
        }
        else if (TextUtils.equals(call_name, CAST_MUTE_REMOTE_ALL_EX))
        {
            muteRemoteAllEx(json);
        }
        else if (TextUtils.equals(call_name, CAST_ADJUST_PLAYING_VOLUME))
        {
            adjustPlayingVolume(json);
        }
        else if (TextUtils.equals(call_name, CAST_ADJUST_RECORD_VOLUME))
        {
            adjustRecordVolume(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_PARAMETERS))
        {
            setParameters(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER))
        {
            setDefaultAudioRoutetoSpeakerphone(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_AUDIO_PROFILE))
        {
            setAudioProfile(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_AUDIO_SCENARIO))
        {
            setAudioScenario(json);
        }
        else if (TextUtils.equals(call_name, CAST_ENABLE_LOCAL_AUDIO))
        {
            enableLocalAudio(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_CHANNEL_PROFILE))
        {
            setChannelProfile(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_CLIENT_ROLE))
        {
            setClientRole(json);
        }
        else if (TextUtils.equals(call_name, CAST_JOIN_CHANNEL_WITH_TOKEN))
        {
            joinChannelWithToken(json);
        }
        else if (TextUtils.equals(call_name, CAST_JOIN_CHANNEL_EX))
        {
            joinChannelEx(json);
        }
        else if (TextUtils.equals(call_name, CAST_SET_ENABLE_SPEAKER))
        {
            setEnableSpeakerphone(json);
        }
    }

    /**
     * Answers SYNC_IS_COMPAT_NEW_API with {"value":true} only when "name" is
     * CAST_JOIN_CHANNEL_WITH_TOKEN and {"value":false} for any other name; unparsable JSON yields
     * "{}", and any other call name returns null.
     */
    @Override
    public String jsonSyncCall(String call_name, String json, byte[] data)
    {
        LogUtil.i(tag, "jsonSyncCall: " + call_name +
                " ,json: " + json);
        switch (call_name)
        {
            case SYNC_IS_COMPAT_NEW_API:
            {
                JSONObject jObj = new JSONObject();
                try
                {
                    final JSONObject params = new JSONObject(json);
                    final String name = params.getString("name");
                    if (CAST_JOIN_CHANNEL_WITH_TOKEN.equals(name))
                    {
                        jObj.put("value", true);
                    }
                    else
                    {
                        jObj.put("value", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return jObj.toString();
            }
        }
        return null;
    }


    @Override
    public String getSDKName()
    {
        return vendor_name;
    }

    /**
     * A fixed string, separate from the engine version that initializeAgoraEngine logs.
     */
    @Override
    public String getSDKVersionName()
    {
        return "4.5.2";
    }

    /**
     * One handler serves the main connection and every Ex connection; its callbacks read and write
     * the uid maps and joinedConnections shared with the join handlers.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onMediaEngineStartCallSuccess() {
            LogUtil.i(tag, "onMediaEngineStartCallSuccess");
        }

        @Override
        public void onMediaEngineLoadSuccess() {
            LogUtil.i(tag, "onMediaEngineLoadSuccess");
        }

        // Sends EVT_LEAVE_CHANNEL_SUCC with an empty JSON object for whichever connection was
        // left.
        @Override
        public void onLeaveChannel(RtcStats stats)
        {
            LogUtil.i(tag, "onLeaveChannel");
            try {
                // Every connection shares this handler, so the uids are cleared only when no
                // joined connection is left. playerToUid is not touched here.
                joinedConnections = Math.max(0, joinedConnections - 1);
                if (joinedConnections == 0) {
                    uidToPlayerId.clear();
                }
                JSONObject jObj = new JSONObject();
                mDelegate.onEvent(vendor_name, EVT_LEAVE_CHANNEL_SUCC, jObj.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An unmapped uid is reported with uid "" next to its int voice_user_id, so the host
        // always receives both ids.
        @Override
        public void onUserJoined(int uid, int elapsed) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserJoined, playerId: " + playerId + " ,elapsed: " + elapsed);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", playerId);
                jsonObject.put("elapsed", elapsed);
                jsonObject.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_JOINED, jsonObject.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserOffline, playerId: " + playerId + " ,reason: " + reason);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", playerId);
                jsonObject.put("reason", reason);
                jsonObject.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_OFFLINE, jsonObject.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onUserMuteAudio, playerId: " + playerId + " ,muted: " + muted);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", playerId);
                jsonObject.put("muted", muted);
                jsonObject.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_USER_MUTED, jsonObject.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The counter is raised before the try so it stays in step even if building the event
        // fails. Example: a main join and one Ex join reach 2, the first leave drops it to 1 and
        // keeps the map, the second reaches 0 and clears uidToPlayerId.
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            joinedConnections++;
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onJoinChannelSuccess, playerId: " + playerId + " ,channel: " + channel);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channel", channel);
                jsonObject.put("uid", playerId);
                jsonObject.put("elapsed", elapsed);
                jsonObject.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_JOIN_CHANNEL_SUCC, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A rejoin does not raise joinedConnections, since the connection is not counted again.
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            try {
                String playerId = uidToPlayerId.get(uid, "");
                LogUtil.i(tag, "onRejoinChannelSuccess, playerId: " + playerId);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channel", channel);
                jsonObject.put("uid", playerId);
                jsonObject.put("elapsed", elapsed);
                jsonObject.put("voice_user_id", uid);

                mDelegate.onEvent(vendor_name, EVT_REJOIN_CHANNEL_SUCC, jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Records the engine's uid for a string account, overwriting any earlier entry for the
        // same uid or account; this is how accounts from joinChannel get their mapping.
        @Override
        public void onUserInfoUpdated(int uid, UserInfo userInfo)
        {
            super.onUserInfoUpdated(uid, userInfo);
            if (userInfo.userAccount != null) {
                LogUtil.i("onUserInfoUpdated, uid: " + uid + " ,userAccount: " + userInfo.userAccount);
                uidToPlayerId.put(uid, userInfo.userAccount);
                playerToUid.put(userInfo.userAccount, uid);
            }
        }

        // Same mapping as onUserInfoUpdated, for the local user once its account is registered.
        @Override
        public void onLocalUserRegistered(int uid, String userAccount) {
            super.onLocalUserRegistered(uid, userAccount);
            if (userAccount != null) {
                LogUtil.i("onLocalUserRegister uid: " + uid + " ,userAccount: " + userAccount);
                uidToPlayerId.put(uid, userAccount);
                playerToUid.put(userAccount, uid);
            }
        }

        // err is passed unchanged to getErrorMsg, unlike the join and leave paths that negate a
        // negative return code.
        @Override
        public void onError(int err) {
            super.onError(err);
            LogUtil.i(tag, "onError: " + err);
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("code", err);
                jObj.put("message", getErrorMsg(err));
                mDelegate.onEvent(vendor_name, EVT_ERROR, jObj.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sends EVT_CONNECTION_LOST with an empty JSON object.
        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            LogUtil.i(tag, "onConnectionLost: ");
            mDelegate.onEvent(vendor_name, EVT_CONNECTION_LOST, new JSONObject().toString(), null);
        }

        // Forwards the raw state and reason ints without interpreting them.
        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            LogUtil.i(tag, "onConnectionStateChanged state: " + state + ", reason: " + reason);
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("state", state);
                jObj.put("reason", reason);
                mDelegate.onEvent(vendor_name, EVT_CONNECTION_STATE_CHANGED, jObj.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The engine's error value is sent under the key "reason", matching
        // onConnectionStateChanged.
        @Override
        public void onLocalAudioStateChanged(int state, int error) {
            super.onLocalAudioStateChanged(state, error);
            LogUtil.i(tag, "onLocalAudioStateChanged state: " + state + ", reason: " + error);
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("state", state);
                jObj.put("reason", error);
                mDelegate.onEvent(vendor_name, EVT_LOCAL_AUDIO_STATE_CHANGED, jObj.toString(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sends one entry per speaker. Example: speakers uid 0 and uid 1234 with 1234→"p1" give
        // entries with uid "0"/voice_user_id 0 and uid "p1"/voice_user_id 1234, plus total_volume;
        // an unmapped uid gets "".
        @Override
        public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, final int totalVolume) {
            try {
                JSONObject jObj = new JSONObject();
                JSONArray speaks = new JSONArray();
                for (AudioVolumeInfo audioVolumeInfo : speakers) {
                    int uid = audioVolumeInfo.uid;
                    String playerId = "";
                    // uid 0 is the local user
                    if (uid == 0)
                    {
                        playerId = "0";
                    }
                    else
                    {
                        playerId = uidToPlayerId.get(uid, "");
                    }

                    int volume = audioVolumeInfo.volume;
                    int vad = audioVolumeInfo.vad;
                    JSONObject speak = new JSONObject();
                    speak.put("uid", playerId);
                    speak.put("voice_user_id", uid);
                    speak.put("volume", volume);
                    speak.put("vad", vad);
                    speaks.put(speak);
                }
                jObj.put("speakers", speaks);
                jObj.put("total_volume", totalVolume);

                mDelegate.onEvent(vendor_name, EVT_AUDIO_VOLUME_INDICATION, jObj.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
