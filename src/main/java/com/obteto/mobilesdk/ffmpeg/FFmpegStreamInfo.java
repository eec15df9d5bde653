package com.obteto.mobilesdk.ffmpeg;

import java.util.Map;

/**
 * One stream (rendition) of the loaded media, filled by the native player: its number and its
 * metadata ("quality" among them).
 */
public class FFmpegStreamInfo {
    private int streamNumber;
    private Map<String, String> metadata;

    /**
     * Stores the map given, without copying. getMetadata returns that same map.
     */
    public FFmpegStreamInfo(int streamNumber, Map<String, String> metadata) {
        this.streamNumber = streamNumber;
        this.metadata = metadata;
    }

    public int getStreamNumber() {
        return streamNumber;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
