/*
 * Base analytics record: subclasses add fields by extending toJSONObject, and toString returns
 * that JSON text, which AWSKinesis joins into its batch payload.
 */
package com.obteto.mobilesdk.aws;

import com.obteto.mobilesdk.vmap.VVVmap;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSKinesisMessage {

	private String action;
	private int version = 5;
	
	protected VVVmap vmap;
	/**
	 * Set by AWSKinesis while the message belongs to a send that has not finished.
	 */
	protected boolean sending;
	
	protected String playerUUID;
	
	protected AWSKinesisMessage(String action, VVVmap vmap) {
		this.action = action;
		this.vmap = vmap;
	}
	
	public JSONObject toJSONObject () {
		JSONObject json = new JSONObject();
		
		try {
			json.put("action", action);					//!<playerUUID, broadcastUUID, timestamp
			json.put("version", version);
			json.put("playerUUID", playerUUID);
			// Seconds since the epoch, taken each time the message is serialized, so a retried
			// message carries the time of the retry.
			json.put("timestamp", System.currentTimeMillis()/1000l);
			
			// Without a vmap the broadcast, session and playback fields are left out.
			if (vmap != null) {
				json.put("broadcastUUID", vmap.uuid());
				json.put("phpSessionID", "session_id");	//!<playerUUID, broadcastUUID, timestamp, phpSessionID, playbackType
				json.put("playbackType", vmap.isLiveContent() ? "live" : "archived" );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public String toString() {
		
		return toJSONObject().toString();
	}
}
