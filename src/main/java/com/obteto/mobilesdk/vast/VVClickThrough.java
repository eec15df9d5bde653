package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;

/**
 * Handles the click through URL
 *
 */
public class VVClickThrough implements VVClickThroughDelegate {
	/**
	 * Default delegate: it only logs the URL and does not open it.
	 */
	@Override
	public void openURL(String url) {
		Log.i("VVClickThrough URL: " + url);
	}
}
