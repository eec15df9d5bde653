/*
 * Checks one media file element and builds a linear creative from it. The type must map to a
 * nonzero CREATIVE_TYPES value, the text must hold a URI, and both width and height must be
 * nonzero. Each failure returns null, and the last two also report an error on the parent's
 * handler, which is used directly. Duration and icons come from the parent.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;

import org.w3c.dom.Element;

public class VVVastLinear extends VVBaseCreative {
	
	private VVVastLinearParent parent;
	private int _resourceType;
	private String _resourceUri;
	private int _skipOffset;
	
	public static VVVastLinear linearFromXML(Element xml, VVVastLinearParent parent) {
		VVVastLinear linear = new VVVastLinear();
		try {
			linear.nodeXML = xml;
			linear.parent = parent;
			linear._vastParent = linear.parent.vastParent();
			linear._eventHandler = linear.parent.eventHandler();

			String type = xml.getAttribute("type");
			// An empty or unknown type leaves _resourceType at 0, so the element is rejected
			// below.
			if (type != "") {
				Integer intType = CREATIVE_TYPES.get(type);
				if (intType != null) { linear._resourceType = intType; }
			}
			if (linear._resourceType == 0) {
				return null;
			}
			linear._resourceUri = XMLParser.getValue(xml);
			if (VVUtils.isEmpty(linear._resourceUri)) {
				// The error carries the owning VAST's uriString.
				linear._eventHandler.reportType(VVErrorType.LinearUnableToDownloadMedia, 0f, linear._vastParent.uriString);
				return null;
			}
			// A media file without a usable size is rejected, and the error carries its URI.
			if (linear.width() == 0 || linear.height() == 0) {
				linear._eventHandler.reportType(VVErrorType.UnexpectedSize, 0f, linear._resourceUri);
				return null;
			}
			return linear;
		} catch (Exception e) {
			Log.e("Could not parse VastLinear");
			e.printStackTrace();
			return null;
		}
	}
	
	/* GETTERS */
	
	public int skipOffset() {
		return _skipOffset;
	}

	public boolean stream() {
		String delivery = this.nodeXML.getAttribute("delivery");
		// True only for "streaming", in any case.
		return delivery.equalsIgnoreCase("streaming");
	}

	public int codec() {
		try {
			// Gives 0 when the attribute is missing or not an integer.
			return Integer.parseInt(this.nodeXML.getAttribute("codec"));
		} catch (Exception e) { return 0; }
	}

	public int bitrate() {
		try {
			return Integer.parseInt(this.nodeXML.getAttribute("bitrate"));
		} catch (Exception e) { return 0; }
	}

	public int minBitrate() {
		try { 
			return Integer.parseInt(this.nodeXML.getAttribute("minBitrate"));
		} catch (Exception e) { return 0; }
	}

	public int maxBitrate() {
		try {
			return Integer.parseInt(this.nodeXML.getAttribute("maxBitrate"));
		} catch (Exception e) { return 0; }
	}

	public boolean scalable() {
		return VVUtils.toBoolean(this.nodeXML.getAttribute("scalable"));
	}

	public boolean maintainAspectRatio() {
		return VVUtils.toBoolean(this.nodeXML.getAttribute("maintainAspectRatio"));
	}
	
	public int resourceType() {
		return _resourceType;
	}
	
	public String resourceUri() {
		return _resourceUri;
	}
	
	public float duration() {
		// Both duration and icons come from the parent.
		return parent.duration();
	}
	
	public VVIconHandler iconHandler() {
		return parent.iconHandler();
	}
	
}
