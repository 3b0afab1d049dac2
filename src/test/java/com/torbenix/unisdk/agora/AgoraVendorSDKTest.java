/*
 * Checks the Agora adapter by driving it as the host does and reading two outputs: the
 * RecordingDelegate's lines, and the engine calls logged under the AgoraStandIn tag. setUp starts
 * an adapter with appId app-1 and log level warn. Most tests then cast CAST_INIT_ENGINE first,
 * because casts sent before it reach no engine. engineCalls drains the log, so a bare
 * engineCalls() call throws away earlier calls, such as the create, before the part a test checks.
 * Engine events are played through the handler that RtcEngine.lastCreatedEventHandler returns.
 */
package com.torbenix.unisdk.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.torbenix.unisdk.RecordingDelegate;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.UserInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AgoraVendorSDKTest {
    private Activity activity;
    private RecordingDelegate delegate;
    private VendorSDK sdk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = start("{\"appId\":\"app-1\",\"logLevel\":\"warn\"}");
    }

    /**
     * Each call swaps in a fresh recorder, which is also the init listener, so delegate.received
     * starts with just this adapter's "init success". Callers that drop the returned adapter keep
     * the old sdk but still get the new delegate.
     */
    private VendorSDK start(String params) throws Exception {
        delegate = new RecordingDelegate();
        VendorSDK vendor = new VendorSDK();
        vendor.init(activity, new JSONObject(params), delegate, delegate);
        return vendor;
    }

    /** What reached the engine stand-in, one call a line, since the last look. */
    private static List<String> engineCalls() {
        // Keeps the messages of the AgoraStandIn tag in order, then clears every tag's logs, so
        // the next call sees only newer engine calls.
        List<String> calls = ShadowLog.getLogsForTag("AgoraStandIn").stream().map(log -> log.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return calls;
    }

    /**
     * Returns the newest delegate line; that line is this cast's event only if the cast reported
     * one, and otherwise it is an older line.
     */
    private String cast(String name, String json) {
        sdk.jsonCast(name, json, null);
        return delegate.last();
    }

    /**
     * Builds an expected delegate line. event(name, "") also gives the prefix, ending in a space,
     * that joinByPlayerIdReportsThePlayerId cuts off before parsing the JSON.
     */
    private static String event(String name, String json) {
        return "AGORA " + name + " " + json;
    }

    @Test
    public void initStoresAppIdAndLogLevelAndReportsSuccess() {
        // Init reports success at once with no engine yet; the app id and the level are only used
        // when CAST_INIT_ENGINE creates the engine, warn giving 2.
        assertEquals(List.of("init success"), delegate.received);
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        assertEquals(List.of("create(app-1, 2)"), engineCalls());
    }

    @Test
    public void initWithoutKeysStillReportsSuccess() throws Exception {
        // Missing appId and logLevel keys do not stop init from reporting success.
        start("{}");
        assertEquals(List.of("init success"), delegate.received);
    }

    @Test
    public void engineIsCreatedOnceWithTheLogLevel() throws Exception {
        // Each pair holds a logLevel string and the level expected in create. Mixed case such as
        // INFO and Fatal must still map, so the name lookup ignores case.
        String[][] levels = {{"INFO", "1"}, {"warn", "2"}, {"error", "4"}, {"Fatal", "8"}, {"debug", "0"}};
        for (String[] level : levels) {
            sdk = start(new JSONObject().put("appId", "app-1").put("logLevel", level[0]).toString());
            sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
            // A second CAST_INIT_ENGINE must not create again: one create per loop pass. That
            // works only because each pass drains the log.
            sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
            assertEquals(List.of("create(app-1, " + level[1] + ")"), engineCalls());
        }
    }

    @Test
    public void callsBeforeEngineStartDoNothing() {
        // No CAST_INIT_ENGINE here, so join, mute and leave must neither reach an engine nor add
        // any delegate line.
        sdk.jsonCast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"room\",\"uid\":\"p1\"}", null);
        sdk.jsonCast("CAST_MUTE_LOCAL", "{\"mute\":true}", null);
        sdk.jsonCast("CAST_LEAVE_CHANNEL", "{}", null);
        assertEquals(List.of(), engineCalls());
        assertEquals(List.of("init success"), delegate.received);
    }

    @Test
    public void engineCreateFailureThrows() throws Exception {
        // An empty appId makes the engine start fail. jsonCast then throws a RuntimeException
        // instead of reporting an event; only the message prefix is checked.
        sdk = start("{\"appId\":\"\"}");
        try {
            sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
            fail("an empty appId must fail the engine start");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("NEED TO check rtc sdk init fatal error"));
        }
    }

    @Test
    public void joinByPlayerIdReportsThePlayerId() throws Exception {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        // Parses the JSON after the "AGORA EVT_JOIN_CHANNEL_SUCC " prefix. voice_user_id is only
        // checked to be non-zero, because this join passes no number of its own.
        JSONObject succ = new JSONObject(cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"room\",\"uid\":\"p1\",\"token\":\"t\"}")
                .substring(event("EVT_JOIN_CHANNEL_SUCC", "").length()));
        assertEquals("room", succ.getString("channel"));
        assertEquals("p1", succ.getString("uid"));
        assertEquals(0, succ.getInt("elapsed"));
        assertTrue(succ.getInt("voice_user_id") != 0);
    }

    @Test
    public void joinFailuresReportCodeAndMessage() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        // A join without uid fails with code -2, reported as an event rather than thrown.
        assertEquals(event("EVT_JOIN_CHANNEL_FAIL", "{\"code\":-2,\"message\":\"invalid argument\"}"),
                cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"room\"}"));
        // After the token join succeeds, a second main join fails with -17. The first EX join
        // succeeds, and repeating that EX join fails with -17 as well, so each connection refuses
        // a second join.
        sdk.jsonCast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"room\",\"uid\":\"p2\",\"voice_user_id\":42}", null);
        assertEquals(event("EVT_JOIN_CHANNEL_FAIL", "{\"code\":-17,\"message\":\"join channel rejected: already in a channel\"}"),
                cast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"other\",\"uid\":\"p1\"}"));
        sdk.jsonCast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        assertEquals(event("EVT_JOIN_CHANNEL_FAIL", "{\"code\":-17,\"message\":\"join channel rejected: already in a channel\"}"),
                cast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}"));
    }

    @Test
    public void joinWithNumericIdMapsItToThePlayer() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        // With voice_user_id 42, the success event echoes 42 and the engine joins with 42 as its
        // number.
        assertEquals(event("EVT_JOIN_CHANNEL_SUCC", "{\"channel\":\"room\",\"uid\":\"p2\",\"elapsed\":0,\"voice_user_id\":42}"),
                cast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"room\",\"uid\":\"p2\",\"voice_user_id\":42}"));
        // Index 1 because the log was not drained after init, so index 0 is the create call.
        assertEquals("joinChannel(room, 42)", engineCalls().get(1));
    }

    @Test
    public void joinExOpensThatConnectionWithItsOptions() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        // Drains the create call so that only the EX join is left to compare.
        engineCalls();
        assertEquals(event("EVT_JOIN_CHANNEL_SUCC", "{\"channel\":\"team\",\"uid\":\"p3\",\"elapsed\":0,\"voice_user_id\":7}"),
                cast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"team\",\"uid\":\"p3\",\"voice_user_id\":7,\"options\":"
                        + "{\"publishMicrophoneTrack\":false,\"autoSubscribeAudio\":true,\"enableAudioRecordingOrPlayout\":true,"
                        + "\"channelProfile\":1,\"clientRoleType\":2}}"));
        // The options reach joinChannelEx in this order: publishMicrophoneTrack,
        // autoSubscribeAudio, enableAudioRecordingOrPlayout, channelProfile, clientRoleType.
        assertEquals(List.of("joinChannelEx(team, 7, false, true, true, 1, 2)"), engineCalls());
    }

    @Test
    public void leaveEndsTheChannelOrReportsFailure() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        sdk.jsonCast("CAST_JOIN_CHANNEL", "{\"voice_channel\":\"room\",\"uid\":\"p1\"}", null);
        sdk.jsonCast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        engineCalls();
        String succ = event("EVT_LEAVE_CHANNEL_SUCC", "{}");
        String fail = event("EVT_LEAVE_CHANNEL_FAIL", "{\"code\":-18,\"message\":\"leave channel rejected: not in a channel\"}");

        // A leave with options passes stopAudioMixing false plus two true values. A second leave
        // with nothing joined still calls the plain leaveChannel() on the engine, but reports
        // failure -18.
        assertEquals(succ, cast("CAST_LEAVE_CHANNEL", "{\"options\":{\"stopAudioMixing\":false}}"));
        assertEquals(fail, cast("CAST_LEAVE_CHANNEL", "{}"));
        // The EX leave behaves the same for its connection: the first one succeeds, and the repeat
        // still reaches the engine but reports -18.
        assertEquals(succ, cast("CAST_LEAVE_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}"));
        assertEquals(fail, cast("CAST_LEAVE_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}"));
        assertEquals(List.of("leaveChannel(false, true, true)", "leaveChannel()", "leaveChannelEx(team, 7)", "leaveChannelEx(team, 7)"),
                engineCalls());
    }

    @Test
    public void mutesReachTheEngine() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        sdk.jsonCast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"room\",\"uid\":\"p2\",\"voice_user_id\":42}", null);
        engineCalls();
        sdk.jsonCast("CAST_MUTE_LOCAL", "{\"mute\":true}", null);
        // Remote mutes turn a player id into a number: p9 with an explicit 9 gives 9, and p2 gives
        // 42 from the token join. "unmapped" has no number, so it makes no engine call at all.
        sdk.jsonCast("CAST_MUTE_REMOTE", "{\"mute\":true,\"uid\":\"p9\",\"voice_user_id\":9}", null);
        sdk.jsonCast("CAST_MUTE_REMOTE", "{\"mute\":false,\"uid\":\"p2\"}", null);
        sdk.jsonCast("CAST_MUTE_REMOTE", "{\"mute\":true,\"uid\":\"unmapped\"}", null);
        sdk.jsonCast("CAST_MUTE_REMOTE_ALL", "{\"mute\":true}", null);
        // EX mutes address a connection by voice_channel and voice_user_id, and
        // target_voice_user_id picks the remote. No EX join was made here, yet these calls still
        // reach the engine.
        sdk.jsonCast("CAST_MUTE_LOCAL_EX", "{\"mute\":true,\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        sdk.jsonCast("CAST_MUTE_REMOTE_EX", "{\"mute\":true,\"voice_channel\":\"team\",\"voice_user_id\":7,\"target_voice_user_id\":8}", null);
        sdk.jsonCast("CAST_MUTE_REMOTE_ALL_EX", "{\"mute\":false,\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        assertEquals(List.of("muteLocalAudioStream(true)", "muteRemoteAudioStream(9, true)", "muteRemoteAudioStream(42, false)",
                "muteAllRemoteAudioStreams(true)", "muteLocalAudioStreamEx(true, team, 7)", "muteRemoteAudioStreamEx(8, true, team, 7)",
                "muteAllRemoteAudioStreamsEx(false, team, 7)"), engineCalls());
    }

    @Test
    public void audioSettingsReachTheEngineWithValuesOrDefaults() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        engineCalls();
        // With no keys, interval falls back to 1000 and smooth to 3; the third argument is true in
        // both calls.
        sdk.jsonCast("CAST_ENABLE_AUDIO_VOLUME_INDICATION", "{}", null);
        sdk.jsonCast("CAST_ENABLE_AUDIO_VOLUME_INDICATION", "{\"interval\":200,\"smooth\":5}", null);
        sdk.jsonCast("CAST_ADJUST_RECORD_VOLUME", "{\"volume\":80}", null);
        sdk.jsonCast("CAST_ADJUST_PLAYING_VOLUME", "{\"volume\":120}", null);
        // params is JSON text inside the JSON, handed to setParameters as a string.
        sdk.jsonCast("CAST_SET_PARAMETERS", "{\"params\":\"{\\\"che.audio.opensl\\\":true}\"}", null);
        // An empty object gives true for the speakerphone default.
        sdk.jsonCast("CAST_SET_DEFAULT_AUDIO_ROUTE_TO_SPEAKER", "{}", null);
        sdk.jsonCast("CAST_SET_ENABLE_SPEAKER", "{\"enable\":false}", null);
        // With no keys, one cast gives two engine calls: setAudioProfile(3) and then
        // setAudioScenario(0).
        sdk.jsonCast("CAST_SET_AUDIO_PROFILE", "{}", null);
        sdk.jsonCast("CAST_SET_AUDIO_SCENARIO", "{\"scenario\":5}", null);
        // enableLocalAudio defaults to true.
        sdk.jsonCast("CAST_ENABLE_LOCAL_AUDIO", "{}", null);
        sdk.jsonCast("CAST_SET_CHANNEL_PROFILE", "{\"profile\":1}", null);
        sdk.jsonCast("CAST_SET_CLIENT_ROLE", "{\"role\":2}", null);
        assertEquals(List.of("enableAudioVolumeIndication(1000, 3, true)", "enableAudioVolumeIndication(200, 5, true)",
                "adjustRecordingSignalVolume(80)", "adjustPlaybackSignalVolume(120)", "setParameters({\"che.audio.opensl\":true})",
                "setDefaultAudioRoutetoSpeakerphone(true)", "setEnableSpeakerphone(false)", "setAudioProfile(3)", "setAudioScenario(0)",
                "setAudioScenario(5)", "enableLocalAudio(true)", "setChannelProfile(1)", "setClientRole(2)"), engineCalls());
    }

    @Test
    public void compatQueryKnowsTheTokenJoin() {
        // Only the token join counts as new API. Unparsable params give {}, and an unknown sync
        // function gives null, whereas the Twitter adapter answers {}.
        assertEquals("{\"value\":true}", sdk.jsonSyncCall("SYNC_IS_COMPAT_NEW_API", "{\"name\":\"CAST_JOIN_CHANNEL_WITH_TOKEN\"}", null));
        assertEquals("{\"value\":false}", sdk.jsonSyncCall("SYNC_IS_COMPAT_NEW_API", "{\"name\":\"CAST_JOIN_CHANNEL\"}", null));
        assertEquals("{}", sdk.jsonSyncCall("SYNC_IS_COMPAT_NEW_API", "{broken", null));
        assertNull(sdk.jsonSyncCall("SYNC_OTHER", "{}", null));
    }

    @Test
    public void engineEventsReachTheGameWithPlayerIds() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        // The handler passed at engine creation; calling its methods plays the engine's events.
        IRtcEngineEventHandler servers = RtcEngine.lastCreatedEventHandler();
        UserInfo friend = new UserInfo();
        friend.userAccount = "p5";
        // Maps number 5 to player p5, and the later events report p5 as uid.
        servers.onUserInfoUpdated(5, friend);
        servers.onUserJoined(5, 30);
        assertEquals(event("EVT_USER_JOINED", "{\"uid\":\"p5\",\"elapsed\":30,\"voice_user_id\":5}"), delegate.last());
        servers.onUserMuteAudio(5, true);
        assertEquals(event("EVT_USER_MUTED", "{\"uid\":\"p5\",\"muted\":true,\"voice_user_id\":5}"), delegate.last());
        servers.onUserOffline(6, 1);
        // Number 6 was never mapped, so uid is an empty string.
        assertEquals(event("EVT_USER_OFFLINE", "{\"uid\":\"\",\"reason\":1,\"voice_user_id\":6}"), delegate.last());
        servers.onRejoinChannelSuccess("room", 5, 40);
        assertEquals(event("EVT_REJOIN_CHANNEL_SUCC", "{\"channel\":\"room\",\"uid\":\"p5\",\"elapsed\":40,\"voice_user_id\":5}"),
                delegate.last());

        AudioVolumeInfo self = new AudioVolumeInfo();
        AudioVolumeInfo other = new AudioVolumeInfo();
        other.uid = 5;
        other.volume = 100;
        other.vad = 1;
        // self keeps its default fields and is reported with uid "0" and voice_user_id 0, not with
        // an empty uid. p5 resolves as before, and total_volume is the second argument.
        servers.onAudioVolumeIndication(new AudioVolumeInfo[] {self, other}, 100);
        assertEquals(event("EVT_AUDIO_VOLUME_INDICATION", "{\"speakers\":[{\"uid\":\"0\",\"voice_user_id\":0,\"volume\":0,\"vad\":0},"
                + "{\"uid\":\"p5\",\"voice_user_id\":5,\"volume\":100,\"vad\":1}],\"total_volume\":100}"), delegate.last());

        servers.onError(110);
        // A code with no known message gets "unknown error " followed by the code.
        assertEquals(event("EVT_ERROR", "{\"code\":110,\"message\":\"unknown error 110\"}"), delegate.last());
        servers.onConnectionLost();
        assertEquals(event("EVT_CONNECTION_LOST", "{}"), delegate.last());
        servers.onConnectionStateChanged(5, 3);
        // State and reason pass through as plain numbers.
        assertEquals(event("EVT_CONNECTION_STATE_CHANGED", "{\"state\":5,\"reason\":3}"), delegate.last());
        servers.onLocalAudioStateChanged(1, 0);
        assertEquals(event("EVT_LOCAL_AUDIO_STATE_CHANGED", "{\"state\":1,\"reason\":0}"), delegate.last());
    }

    @Test
    public void leavingForgetsWhichPlayerAUidIs() {
        sdk.jsonCast("CAST_INIT_ENGINE", "{}", null);
        sdk.jsonCast("CAST_JOIN_CHANNEL_WITH_TOKEN", "{\"voice_channel\":\"room\",\"uid\":\"p2\",\"voice_user_id\":42}", null);
        IRtcEngineEventHandler servers = RtcEngine.lastCreatedEventHandler();
        // Leaving a side connection keeps the players of the main channel.
        sdk.jsonCast("CAST_JOIN_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        sdk.jsonCast("CAST_LEAVE_CHANNEL_EX", "{\"voice_channel\":\"team\",\"voice_user_id\":7}", null);
        servers.onUserJoined(42, 0);
        assertEquals(event("EVT_USER_JOINED", "{\"uid\":\"p2\",\"elapsed\":0,\"voice_user_id\":42}"), delegate.last());
        // The main leave drops the id mapping, so the same onUserJoined for 42 now reports an
        // empty uid.
        sdk.jsonCast("CAST_LEAVE_CHANNEL", "{}", null);
        servers.onUserJoined(42, 0);
        assertEquals(event("EVT_USER_JOINED", "{\"uid\":\"\",\"elapsed\":0,\"voice_user_id\":42}"), delegate.last());
    }
}
