/*
 * Callbacks through which VVBasicPlayer reports buffering completion, end of media, stalls and
 * recovery, buffering changes and timed metadata; error arguments carry the player's last stored
 * error or null.
 */
package com.obteto.mobilesdk.vplayer;

import org.json.JSONObject;

public interface VVBasicPlayerDelegate {

	public void bufferCompleteWithError(VVBasicPlayer player, Exception error);
	public void playerReachedEndWithError(VVBasicPlayer player, Exception error);
	public void playerStalledWithError(VVBasicPlayer player, Exception error);
	public void playerBuffering(VVBasicPlayer player, boolean isBuffering);
	public void playerRecoveredFromStall(VVBasicPlayer player);
	public void timedMetaData(VVBasicPlayer player, JSONObject data);
	
}
