package com.obteto.mobilesdk.ffmpeg;

/**
 * Thrown by the native player when it is asked to pause, resume or seek with nothing loaded.
 */
public class NotPlayingException extends Exception {
    /**
     * Both forms only pass on to Exception and keep no cause.
     */
    public NotPlayingException() {
        super();
    }

    public NotPlayingException(String message) {
        super(message);
    }
}
