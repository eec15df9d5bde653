/*
 * Builds a non-linear creative from a NonLinear element. Click events go onto the parent's event
 * handler, which is used directly and not chained. Only a StaticResource gives a resource URI, and
 * the creative is returned only when it has one. Size and duration attributes are read from the
 * element on each call.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVTrackingType;

import org.w3c.dom.Element;

public class VVVastNonLinear extends VVBaseCreative {
	
	private String _adSequence;
	private int _creativeSequence;
	private int _resourceType;
	private String _resourceUri;

	public static VVVastNonLinear nonLinearFromXML(Element xml, VVCreativeParent parent) {
		VVVastNonLinear nonLinear = new VVVastNonLinear();
		try {
			nonLinear.nodeXML = xml;
			nonLinear._vastParent = parent.vastParent();
			// Shared with the parent, so the click events added below are registered on the
			// parent's handler.
			nonLinear._eventHandler = parent.eventHandler();
			for (VVNode lNode : XMLParser.getChildNodes(xml)) {
				if (lNode.getLocalName().equalsIgnoreCase("AdParameters")) {

				} else if (lNode.getLocalName().equalsIgnoreCase("NonLinearClickThrough")) {
					nonLinear._eventHandler.addClickEventFromXML(VVTrackingType.NonLinearClickThrough, lNode);

				} else if (lNode.getLocalName().equalsIgnoreCase("NonLinearClickTracking")) {
					nonLinear._eventHandler.addClickEventFromXML(VVTrackingType.NonLinearClickTracking, lNode);

				} else if (lNode.getLocalName().equalsIgnoreCase("StaticResource")) {
					String type = lNode.getAttribute("creativeType");
					// The creativeType is mapped through CREATIVE_TYPES, and the URI is kept only
					// for a positive type.
					nonLinear._resourceType = CREATIVE_TYPES.get(type);
					if (nonLinear._resourceType > 0) {
						nonLinear._resourceUri = lNode.getValue();
					}
				} else if (lNode.getLocalName().equalsIgnoreCase("IFrameResource") || lNode.getLocalName().equalsIgnoreCase("HTMLResource")) {
					// not supported at present.
				} else {
					Log.e("Unexpected tag in NonLinear: " + lNode.getLocalName());
				}
			}
			// Without a static resource URI no creative is produced.
			if (VVUtils.isEmpty(nonLinear._resourceUri)) {
				return null;
			}			
		} catch (Exception e) {
			Log.e("Could not parse VastLinear");
			e.printStackTrace();
			return null;
		}

		return nonLinear;
	}
	
	/* GETTERS */

	public int resourceType() {
		return _resourceType;
	}

	public String resourceUri() {
		return _resourceUri;
	}

	public int _reativeSequence() {
		return _creativeSequence;
	}

	public int expandedHeight() {
		try {
			// Gives 0 when the attribute is missing or not an integer.
			return Integer.parseInt(this.nodeXML.getAttribute("expandedHeight"));
		} catch (Exception e) { return 0; }
	}

	public int expandedWidth() {
		try {
			return Integer.parseInt(this.nodeXML.getAttribute("expandedWidth"));
		} catch (Exception e) { return 0; }
	}

	public boolean scalable() {
		return VVUtils.toBoolean(this.nodeXML.getAttribute("scalable"));
	}

	public boolean maintainAspectRatio() {
		return VVUtils.toBoolean(this.nodeXML.getAttribute("maintainAspectRatio"));
	}

	public float minSuggestedDuration() {
		try {
			// Parsed as a float, and 0 when missing or not numeric.
			return Float.parseFloat(this.nodeXML.getAttribute("minSuggestedDuration"));
		} catch (Exception e) {
			return 0;
		}
	}
}
