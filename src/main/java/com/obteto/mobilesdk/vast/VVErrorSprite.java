package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;

import org.w3c.dom.Element;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One VAST Error URL: each report is sent to it as a GET, its [ERRORCODE] macro filled in.
 */
public class VVErrorSprite {
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private String urlString;

	/**
	 * Always returns a new sprite; one without a URL sends nothing.
	 */
	public static VVErrorSprite errorFromXML(Element element) {
		VVErrorSprite error = new VVErrorSprite();
		error.urlString = XMLParser.getValue(element);
		return error;
	}
	
	public void reportType(int type, final float offset, String uriString) {
		if (!VVUtils.isUrl(urlString))
			return;
		final String url = VVUtils.cacheBreak(urlString.replace("[ERRORCODE]", String.valueOf(type)));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					VVRestTemplate.newREST().getForObject(url, String.class);
				} catch (Exception e) {
					Log.e("VVErrorSprite could not report to " + url, e);
				}
			}
		});
	}
}
