/*
 * Stand-in for the Agora voice SDK (io.agora.rtc2), which no registry reachable here serves and
 * whose engine is native code talking to Agora's servers: only the members this project calls,
 * written from its callers.
 */
package io.agora.rtc2;

/**
 * The engine with calls on further connections, each named by its channel and local uid.
 */
public class RtcEngineEx extends RtcEngine {
    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        log("joinChannelEx", connection.channelId, connection.localUid, options.publishMicrophoneTrack,
                options.autoSubscribeAudio, options.enableAudioRecordingOrPlayout, options.channelProfile, options.clientRoleType);
        // The token and every option are only logged, and eventHandler is called at once on this
        // thread rather than from the SDK's callback thread.
        return join(connectionKey(connection), connection.channelId, connection.localUid, null, eventHandler);
    }

    public int leaveChannelEx(RtcConnection connection) {
        log("leaveChannelEx", connection.channelId, connection.localUid);
        return leave(connectionKey(connection));
    }

    public int leaveChannelEx(RtcConnection connection, LeaveChannelOptions options) {
        log("leaveChannelEx", connection.channelId, connection.localUid,
                options.stopAudioMixing, options.stopAllEffect, options.stopMicrophoneRecording);
        return leave(connectionKey(connection));
    }

    public int muteLocalAudioStreamEx(boolean muted, RtcConnection connection) {
        return log("muteLocalAudioStreamEx", muted, connection.channelId, connection.localUid);
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        return log("muteRemoteAudioStreamEx", uid, muted, connection.channelId, connection.localUid);
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        return log("muteAllRemoteAudioStreamsEx", muted, connection.channelId, connection.localUid);
    }
}
