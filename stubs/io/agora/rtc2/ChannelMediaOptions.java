/*
 * Stand-in for the Agora voice SDK (io.agora.rtc2), which no registry reachable here serves and
 * whose engine is native code talking to Agora's servers: only the members this project calls,
 * written from its callers.
 */
package io.agora.rtc2;

/**
 * Options of a further connection; null keeps the engine's default.
 */
public class ChannelMediaOptions {
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean enableAudioRecordingOrPlayout;
    public Integer channelProfile;
    public Integer clientRoleType;
}
