/*
 * Checked exception that carries only a message.
 */
package com.obteto.mobilesdk.ffmpeg;

public class FFmpegException extends Exception {
    public FFmpegException(String message) {
        super(message);
    }
}
