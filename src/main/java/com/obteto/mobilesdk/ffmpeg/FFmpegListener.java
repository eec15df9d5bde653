/*
 * Callbacks through which an FFmpegPlayer reports loading, resume and pause results, time
 * progress, buffering, QoS values, video size, surface changes, death and transcode index changes
 * to its host.
 */
package com.obteto.mobilesdk.ffmpeg;

import android.view.Surface;

import java.util.Map;

public interface FFmpegListener {

    void onFFDataSourceLoaded(FFmpegPlayer player, Exception exception, FFmpegStreamInfo[] streamInfo);

    void onFFResume(FFmpegPlayer player, NotPlayingException exception);

    void onFFPause(FFmpegPlayer player, NotPlayingException exception);

    void onFFUpdateTime(FFmpegPlayer player, long currentTimeUs, long maxTimeUs, boolean isFinished);

    void onFFBuffering(FFmpegPlayer player, boolean isBuffering);

    void onFFQosUpdate(FFmpegPlayer player, Map<String,String> qosUpdate);

    void onFFVideoSizeChanged(FFmpegPlayer player, int videoWidth, int videoHeight);

    void onFFSurfaceChanged(FFmpegPlayer player, Surface surface);

    /**
     * This is the only callback that returns a value; the listener supplies the Surface, and
     * onFFReleaseSurface later hands a surface back.
     */
    Surface onFFAcquireSurface(FFmpegPlayer player);

    void onFFReleaseSurface(FFmpegPlayer player, Surface surface);

    void onFFPlayerDied(FFmpegPlayer player);

    void onFFTranscodeIndexChanged(FFmpegPlayer player, int transcodeIndex);


}
