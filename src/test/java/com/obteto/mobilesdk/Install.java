/*
 * Blocks the test until initialize reports through onInitialized: a one-count latch carries the
 * status from the callback thread to the caller, and a thirty-second limit fails the test instead
 * of hanging it.
 */
package com.obteto.mobilesdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs Volar's library setup as a host app does and waits for its status.
 */
public class Install implements Volar.VolarDelegate {
    private final CountDownLatch done = new CountDownLatch(1);
    public Volar.LibStatus status;

    public static Volar.LibStatus libraries(Context ctx, boolean forceUpdate) throws InterruptedException {
        Install install = new Install();
        Volar.getInstance().initialize(ctx, install, forceUpdate);
        assertTrue("library setup did not finish", install.done.await(30, TimeUnit.SECONDS));
        return install.status;
    }

    @Override
    public void onInitialized(Volar.LibStatus status) {
        // Stored before the countdown, so the caller sees the status as soon as await returns.
        this.status = status;
        done.countDown();
    }
}
