/*
 * Stand-in for the Agora voice SDK (io.agora.rtc2), which no registry reachable here serves and
 * whose engine is native code talking to Agora's servers: only the members this project calls,
 * written from its callers.
 */
package io.agora.rtc2;

/**
 * The engine's callbacks; each does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {
    /**
     * Empty here, unlike the SDK's RtcStats, which carries call statistics such as duration and
     * byte counts.
     */
    public static class RtcStats {
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
    }

    public void onMediaEngineStartCallSuccess() {
    }

    public void onMediaEngineLoadSuccess() {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
    }

    public void onLocalUserRegistered(int uid, String userAccount) {
    }

    public void onError(int err) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onLocalAudioStateChanged(int state, int error) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }
}
