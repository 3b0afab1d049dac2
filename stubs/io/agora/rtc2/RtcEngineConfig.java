/*
 * Stand-in for the Agora voice SDK (io.agora.rtc2), which no registry reachable here serves and
 * whose engine is native code talking to Agora's servers: only the members this project calls,
 * written from its callers.
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public LogConfig mLogConfig = new LogConfig();

    public static class LogConfig {
        public int level;
    }
}
