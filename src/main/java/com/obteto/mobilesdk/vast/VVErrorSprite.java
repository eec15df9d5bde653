package com.obteto.mobilesdk.vast;

import org.w3c.dom.Element;

public class VVErrorSprite {

	/**
	 * The element is not read, so this always returns a new sprite and never null.
	 */
	public static VVErrorSprite errorFromXML(Element element) {
		VVErrorSprite error = new VVErrorSprite();
		return error;
	}
	
	/**
	 * Takes no action for any report.
	 */
	public void reportType(int type, final float offset, String uriString) {
	}
}
