package com.obteto.mobilesdk.vast;

/**
 * Delegate to handle the click through URL
 * 
 *
 */
public interface VVClickThroughDelegate {
	/**
	 * If the click through URL should be opened in an external view, make a call
	 * to whatever method is necessary to do so.
	 * 
	 * @param url the url to click through to
	 */
	public void openURL(String url);
}
