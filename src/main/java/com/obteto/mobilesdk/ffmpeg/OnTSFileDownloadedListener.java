/*
 * Callback for one segment download's metrics, matching TSDownloadMessage's constructor
 * parameters.
 */
package com.obteto.mobilesdk.ffmpeg;

public interface OnTSFileDownloadedListener {
    void onTSFileDownloaded(String url, int bytesDownloaded, int downloadTime, int latency, int segmentNumber, int renditionDescriptor, int statusCode);
}
