/*
 * Callbacks a VMAP load needs: a location check and an optional authenticated fetch API.
 */
package com.obteto.mobilesdk.vmap;

import com.obteto.mobilesdk.api.VVCMSAPI;

public interface VVVmapDelegate {
	public void authenticateLocation(VVVmap vmap);

	public VVCMSAPI authedAPI();
}
