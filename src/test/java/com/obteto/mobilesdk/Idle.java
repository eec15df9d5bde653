package com.obteto.mobilesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Lets the main looper run (posted UI work, AsyncTask results) until a condition holds.
 */
public class Idle {
    /** Describes the running host app, printed with the threads when a wait times out. */
    public static Callable<String> state;

    /**
     * Polls every 20 ms, running main-looper tasks due in that span, and fails once timeoutMs has
     * passed with the condition still false.
     */
    public static void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= end) {
                // what every thread was doing, to tell a slow job from a stuck one
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("THREAD " + thread.getKey().getName() + " " + thread.getKey().getState());
                    for (StackTraceElement frame : thread.getValue())
                        System.out.println("    at " + frame);
                }
                if (state != null)
                    System.out.println("STATE " + state.call());
                fail("timed out waiting for " + what);
            }
            // Advancing the looper's clock runs posted work; the real sleep gives background
            // threads time to finish theirs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
