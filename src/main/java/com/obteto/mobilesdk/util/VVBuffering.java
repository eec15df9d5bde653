/*
 * Keeps the last 64 buffering times in a static ring and derives a buffering estimate from them.
 * markStartFor stamps a start time for a key object, markEndFor turns that into a measurement, and
 * giveupOn discards it.
 */
package com.obteto.mobilesdk.util;

import java.util.HashMap;
import java.util.Map;

public class VVBuffering {
    private static final int MAX_SAMPLES = 64;
    /**
     * Slots still at 0 count as unfilled, and non-positive samples are skipped by the estimate.
     */
    private static long bufferingMeasurements[] = new long[MAX_SAMPLES];
    private static int bufferingMeasurementIndex = 0;
    private static Map<Object, Long> bufferingConnectionRequestDates = new HashMap<Object, Long>();

    public static void addBufferingMeasurement(long ms) {
        bufferingMeasurements[bufferingMeasurementIndex] = ms;
        bufferingMeasurementIndex++;
        // After 64 samples the index wraps and the oldest sample is overwritten.
        if (bufferingMeasurementIndex >= MAX_SAMPLES) {
            bufferingMeasurementIndex = 0;
        }
    }

    /**
     * Returns the mean plus two standard deviations, in seconds: samples 1000 and 3000 ms give
     * mean 2000, deviation 1000, so 4.0.
     */
    public static float bufferingEstimate() {
        int sum = 0;
        int nsamples = 0;
        for (long x : bufferingMeasurements) {
            if (x > 0) {
                sum += x;
                nsamples++;
            }
        }

        if (nsamples > 0) {
            float mean = sum / nsamples;
            int diff = 0;
            for (long x : bufferingMeasurements) {
                if (x > 0) {
                    diff += (x - mean) * (x - mean);
                }
            }

            float sd = (float) Math.sqrt(diff / nsamples);
            return (mean + 2 * sd) / 1000f;
        }

        // With no positive samples the estimate is 0.
        return 0;
    }

    public static void markStartFor(Object obj) {
        bufferingConnectionRequestDates.put(obj, System.currentTimeMillis());
    }

    public static void giveupOn(Object obj) {
        bufferingConnectionRequestDates.remove(obj);
    }

    public static void markEndFor(Object obj) {
        Long date = bufferingConnectionRequestDates.get(obj);
        // Only a key with a recorded start produces a sample; removing it makes a second call do
        // nothing.
        if (date != null && date > 0) {
            bufferingConnectionRequestDates.remove(obj);
            long ms = -VVUtils.timeSinceNow(date);
            addBufferingMeasurement(ms);
        }
    }

}
