/*
 * Icon handler whose factory returns a new, empty instance and whose icon count is zero.
 */
package com.obteto.mobilesdk.vast;

import org.w3c.dom.Element;

public class VVIconHandler extends VVBaseResource {
	public static VVIconHandler initFromXML(Element element, VVCreativeParent creativeParent) {
		VVIconHandler handler  = new VVIconHandler();
		return handler;
	}
	
	public int icons() {
		return 0;
	}
}
