/*
 * Process-wide constants and shared mutable state for the SDK: log tag, build flags, the current
 * broadcast, codec test results, and the intent action and extra names for video playback.
 */
package com.obteto.mobilesdk.util;

import com.obteto.mobilesdk.models.VVCMSBroadcast;

import java.util.Map;

public class Globals {
    public static final String TAG = "VOLAR";
    public static final boolean SETUP_HOCKEYAPP = false;
    public static final boolean DEBUG = false;

    public static VVCMSBroadcast currBroadcast;

    public static Map<String, String>[] codecTestResults;

    public static final String VIDEO_PLAY_ACTION = "com.obteto.mobilesdk.VIDEO_PLAY_ACTION";
    public static final String VIDEO_PLAY_ACTION_EXTRA_URL ="url";
    public static final String VIDEO_PLAY_ACTION_EXTRA_ENCRYPTION_KEY = "encryption_key";

    public static int PROJECTION_ENCRYPTION_KEY = 3;
}
