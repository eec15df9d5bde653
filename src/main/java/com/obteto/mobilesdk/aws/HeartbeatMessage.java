/*
 * Heartbeat analytics record that adds playback position, buffer length, delay from live and
 * buffering time to the base fields.
 */
package com.obteto.mobilesdk.aws;

import com.obteto.mobilesdk.vmap.VVVmap;

import org.json.JSONObject;

public class HeartbeatMessage extends AWSKinesisMessage {

	private int playbackTime, delayFromLive;
	private double bufferDuration, timeSpentBuffering;
	
	public HeartbeatMessage(VVVmap vmap, int playbackTime, double bufferDuration, int delayFromLive, double timeSpentBuffering) {
		super("heartbeat", vmap);
		
		this.playbackTime = playbackTime;
		this.bufferDuration = bufferDuration;
		this.delayFromLive = delayFromLive;
		this.timeSpentBuffering = timeSpentBuffering;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		
		try {
			json.put("playbackTime", playbackTime);			//!<playbackTime, bufferDuration, delayFromLive, timeSpentBuffering
			json.put("bufferDuration", bufferDuration);
			json.put("delayFromLive", delayFromLive);
			// Capped at 10 only in the output, e.g. 14.2 is sent as 10.0 while 3.5 passes
			// unchanged; the stored field keeps its value.
			json.put("timeSpentBuffering", Math.min(timeSpentBuffering, 10));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
