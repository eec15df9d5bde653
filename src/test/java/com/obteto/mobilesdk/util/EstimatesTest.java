/*
 * Tests the rolling latency and buffering estimates and the stored player UUID. Each estimate
 * keeps the last 64 samples in milliseconds and reports their mean plus two standard deviations,
 * in seconds. The estimators are static, so each test fills the whole window before it checks a
 * value.
 */
package com.obteto.mobilesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EstimatesTest {

    @Test
    public void latencyIsTheMeanPlusTwoDeviationsOfTheLast64Samples() {
        for (int i = 0; i < 64; i++)
            VVLatency.addLatencyMeasurement(i % 2 == 0 ? 100 : 300);
        assertEquals("mean 200 ms, deviation 100 ms", 0.4, VVLatency.latencyEstimate(), 0.001);
        // the window rolls: 64 newer samples replace all of them
        for (int i = 0; i < 64; i++)
            VVLatency.addLatencyMeasurement(50);
        // Identical samples have zero deviation, so the estimate is just the mean: 50 ms, or 0.05
        // s.
        assertEquals(0.05, VVLatency.latencyEstimate(), 0.001);
    }

    @Test
    public void bufferingIsTheMeanPlusTwoDeviationsOfTheLast64Samples() throws Exception {
        for (int i = 0; i < 64; i++)
            VVBuffering.addBufferingMeasurement(i % 2 == 0 ? 400 : 600);
        // Alternating 400 and 600 ms gives a mean of 500 and a deviation of 100, so 500 + 2 × 100
        // = 700 ms, or 0.7 s.
        assertEquals(0.7, VVBuffering.bufferingEstimate(), 0.001);
        for (int i = 0; i < 64; i++)
            VVBuffering.addBufferingMeasurement(1000);
        assertEquals(1.0, VVBuffering.bufferingEstimate(), 0.001);

        Object player = new Object();
        // markStartFor and markEndFor are paired by the player object, and the time between them
        // becomes one sample.
        VVBuffering.markStartFor(player);
        Thread.sleep(20);
        VVBuffering.markEndFor(player);
        // one short sample among the 1000 ms ones widens the spread
        assertTrue(VVBuffering.bufferingEstimate() > 1.05);
    }

    @Test
    public void playerUuidStaysTheSameAcrossCalls() {
        Context ctx = RuntimeEnvironment.getApplication();
        String uuid = LocalStorageHelper.getPlayerUUID(ctx);
        // 36 lowercase hex digits and dashes, the text form of a UUID. The second call must return
        // the stored value, not a new one.
        assertTrue(uuid.matches("[0-9a-f-]{36}"));
        assertEquals(uuid, LocalStorageHelper.getPlayerUUID(ctx));
    }
}
