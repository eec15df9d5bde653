/*
 * Builds a companion creative from a Companion element and the creative element around it. Alt
 * text and the static resource are stored, while click and tracking events go onto the companion's
 * own handler. The size attributes are read from the element on each call and give 0 when missing
 * or not numeric.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVCreativeType;
import com.obteto.mobilesdk.vmap.VVTrackingType;

import org.w3c.dom.Element;

public class VVVastCompanion extends VVBaseCreative {
	private Element xml;
	private int _resourceType;
	private String _resourceUri;
	private String _altText;
	private String adParameter;
	private Boolean adParamsXmlEncoded;
	public int availableCompanions;

	/**
	 * The companion is returned even when no StaticResource is found, so its resourceUri may be
	 * null.
	 */
	public static VVVastCompanion initFromXML(Element xml, VVCreativeParent parent, Element cXml) {
		VVVastCompanion companion = new VVVastCompanion();
		try {
			companion.xml = xml;
			companion.nodeXML = xml;
			companion.creativeXML = cXml;
			companion._vastParent = parent.vastParent();
			// Built from the parent's handler, so events registered below stay on this companion's
			// handler.
			companion._eventHandler = VVEventHandler.handlerWithParentHandler(parent.eventHandler());

			for (VVNode companionNode : XMLParser.getChildNodes(xml)) {
				if (companionNode.getLocalName().equalsIgnoreCase("AdParameters")) {
				} else if (companionNode.getLocalName().equalsIgnoreCase("AltText")) {
					companion._altText = companionNode.getValue();

				} else if (companionNode.getLocalName().equalsIgnoreCase("CompanionClickThrough")) {
					companion._eventHandler.addClickEventFromXML(VVTrackingType.CompanionClickThrough, companionNode);

				} else if (companionNode.getLocalName().equalsIgnoreCase("CompanionClickTracking")) {
					companion._eventHandler.addClickEventFromXML(VVTrackingType.CompanionClickTracking, companionNode);

				} else if (companionNode.getLocalName().equalsIgnoreCase("TrackingEvents")) {
					companion._eventHandler.addTrackingEventsFromXML(VVCreativeType.Companion, companionNode);

				} else if (companionNode.getLocalName().equalsIgnoreCase("StaticResource")) {
					String type = companionNode.getAttribute("creativeType");
					// The creativeType is mapped to an int through CREATIVE_TYPES, and the URI is
					// kept only for a positive type.
					companion._resourceType = CREATIVE_TYPES.get(type);
					if (companion.resourceType() > 0) {
						companion._resourceUri = companionNode.getValue();
					}

				} else if (companionNode.getLocalName().equalsIgnoreCase("IFrameResource") || companionNode.getLocalName().equalsIgnoreCase("HTMLResource")) {
					// Not supported at present
				} else {
					Log.e("Unexpected tag in Companion: " + companionNode.getLocalName());
				}
			}
			return companion;
		} catch (Exception e) {
			Log.e("Could not parse VastNonLinear");
			e.printStackTrace();
			return null;
		}
	}
	
	/* GETTERS */

	public int resourceType() {
		return _resourceType;
	}

	public String resourceUri() {
		return _resourceUri;
	}

	/**
	 * Read from the enclosing creative element, not from the companion element.
	 */
	public String requiredCompanions() { 
		return this.creativeXML.getAttribute("required");
	}

	/**
	 * Gives 0 when the attribute is missing or not an integer.
	 */
	public int assetWidth() {
		try {
			return Integer.parseInt(this.xml.getAttribute("assetWidth"));
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int assetHeight() {
		try {
			return Integer.parseInt(this.xml.getAttribute("assetHeight"));
		} catch (Exception e) {
			return 0;
		}
	}

	public int expandedHeight() {
		try {
			return Integer.parseInt(this.xml.getAttribute("expandedHeight"));
		} catch (Exception e) { return 0; }
	}

	public int expandedWidth() {
		try {
			return Integer.parseInt(this.xml.getAttribute("expandedWidth"));
		} catch (Exception e) { return 0; }
	}
	
	public String adSlotID() {
		return this.xml.getAttribute("adSlotID");
	}

	/**
	 * Always 0.
	 */
	public int duration() {
		return 0;
	}

	public String altText() {
		return _altText;
	}
}
