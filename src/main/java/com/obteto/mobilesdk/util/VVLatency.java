package com.obteto.mobilesdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom System for managing latency estimation based on network requests
 */
public class VVLatency {

	private static final int MAX_SAMPLES = 64;
	/**
	 * Circular buffer of the most recent 64 samples; unused slots stay 0 and are skipped by the
	 * estimators, which only count values above zero.
	 */
	private static long[] latencyMeasurements = new long[MAX_SAMPLES];
	private static double[] bitrateMeasurements = new double[MAX_SAMPLES];
	private static int LATENCY_INDEX = 0;
	private static int BITRATE_INDEX = 0;
	
	private static Map<Object, Long> connectionRequestDate = new HashMap<Object, Long>();
	
	/**
	 * adds a latency measurement to our stored array
	 * 
	 * @param latency	the number of milliseconds taken to get a response, or 
	 * 					-(number of milliseconds since we started trying to contact)
	 */
	public static void addLatencyMeasurement(long latency) {
		// Once the index wraps, the newest sample overwrites the oldest one.
		latencyMeasurements[LATENCY_INDEX] = latency;
		LATENCY_INDEX++;
		if (LATENCY_INDEX >= MAX_SAMPLES) LATENCY_INDEX = 0;
	}
	
	/**
	 * adds a most-recent bitrate measurement to our stored array
	 * 
	 * @param bitrate	the number of bytes per second from recent video
	 */
	public static void addBitrateMeasurement(double bitrate) {
		bitrateMeasurements[BITRATE_INDEX] = bitrate;
		BITRATE_INDEX++;
		if (BITRATE_INDEX >= MAX_SAMPLES) BITRATE_INDEX = 0;
	}
	
	/**
	 * Based on historical latency sample, returns a normalized estimate for latency
	 * Uses positive standard deviation of 2; comparable to latency for 97% of requests
	 * 
	 * @return 	A latency estimate in seconds
	 */
	public static double latencyEstimate() {
		// find average latency
		int count = 0;
		// val is an int, so each sample is truncated as it is added, and the sum of squared
		// deviations below is truncated the same way.
		int val = 0;
		for (Long c : latencyMeasurements) {
			if (c > 0) {
				val += c;
				count++;
			}
		}
		if (count > 0) {
			// Integer division happens before the float conversion, so the average is truncated;
			// for example samples 100 and 101 give 100, not 100.5.
			float avg = val / count;
			val = 0;
			
			// find standard deviation
			for (Long c : latencyMeasurements) {
				if (c > 0) { val += (c - avg) * (c - avg); }
			}
			double std = Math.sqrt(val / count);
			// The result is the mean plus two deviations, in seconds; for example a mean of 200 ms
			// with a deviation of 50 ms returns 0.3.
			return (avg + 2 * std) / 1000.0f;
		} else return 0;
	}
	
	/**
	 * Based on historical bitrate sample, returns a normalized estimate for bitrate
	 * 
	 * @return 	Average bitrate in bytes per second
	 */
	public static double bitrateEstimate() {
		// find average bitrate
		int count = 0;
		// Bitrates are added into an int, so fractional bytes per second are lost and the returned
		// average is a whole number.
		int val = 0;
		for (Double bps : bitrateMeasurements) {
			if (bps > 0) {
				val += bps;
				count++;
			}
		}
		if (count > 0) {
			val = val / count;
			return val;
		} else return 0;
	}
	
	
	/**
	 * Starts timer associated with an event
	 * 
	 * @param ev	Some object associated with a network event
	 */
	public static void markStartFor(Object ev) {
		connectionRequestDate.put(ev, System.currentTimeMillis());
	}
	
	/**
	 * Stops timer associated with an event and updates latency
	 * 
	 * @param ev	Some object associated with a network event
	 */
	public static void markEndFor(Object ev) {
		Long start = connectionRequestDate.get(ev);
		if (start != null) {
			if (start != null) {
				connectionRequestDate.remove(ev);
				// markEndFor negates the elapsed time, so a sample is stored only if timeSinceNow
				// gives a negative value; the estimators drop zero and negative samples.
				VVLatency.addLatencyMeasurement(-VVUtils.timeSinceNow(start));
			}
		}
	}
	
}
