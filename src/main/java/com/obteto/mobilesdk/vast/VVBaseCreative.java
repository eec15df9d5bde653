package com.obteto.mobilesdk.vast;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Parses base information common to VAST creatives
 *
 */
public class VVBaseCreative implements VVCreativeParent {
	
	public VVEventHandler eventHandler() { return _eventHandler; };
	public VVVast vastParent() { return _vastParent; };
	
	/**
	 * Lazily filled on first construction and shared by all instances. Bare extensions and MIME
	 * types map to the same codes.
	 */
	protected static Map<String, Integer> CREATIVE_TYPES = null;
	
	protected VVEventHandler _eventHandler;
	protected VVVast _vastParent;
	protected Element nodeXML;
	protected Element creativeXML;
	
	public VVBaseCreative() {
		if (CREATIVE_TYPES == null) {
			CREATIVE_TYPES = new HashMap<String, Integer>();
			CREATIVE_TYPES.put("gif", VVResourceType.Gif);
			CREATIVE_TYPES.put("jpeg", VVResourceType.Jpeg);
			CREATIVE_TYPES.put("png", VVResourceType.Png);
			
			CREATIVE_TYPES.put("image/gif", VVResourceType.Gif);
			CREATIVE_TYPES.put("image/jpeg", VVResourceType.Jpeg);
			CREATIVE_TYPES.put("image/png", VVResourceType.Png);
			
			CREATIVE_TYPES.put("mp4", VVResourceType.MP4);
			CREATIVE_TYPES.put("m4v", VVResourceType.M4V);
			CREATIVE_TYPES.put("m3u8", VVResourceType.M3U8);
			
			CREATIVE_TYPES.put("video/mp4", VVResourceType.MP4);
			CREATIVE_TYPES.put("video/m4v", VVResourceType.M4V);
			CREATIVE_TYPES.put("video/m3u8", VVResourceType.M3U8);
		}
	}
	
	/**
	 * @return	<Linear>, <Companion> or <NonLinear> width of the first creative resource, or 0 if not found
	 */
	public int width() {
		if (nodeXML != null) {
			try { 
				// A missing or non-numeric attribute makes parseInt throw, which falls through to
				// return 0.
				return Integer.parseInt(nodeXML.getAttribute("width"));
			} catch (Exception e) {}
		}
		return 0;
	}
	
	/**
	 * @return	<Linear>, <Companion> or <NonLinear> height of the first creative resource, or 0 if not found
	 */
	public int height() {
		if (nodeXML != null) {
			try { 
				return Integer.parseInt(nodeXML.getAttribute("height"));
			} catch (Exception e) {}
		}
		return 0;
	}
	
	/**
	 * @return	<Creative> id, or "" if not found
	 */
	public String creativeID() {
		if (creativeXML != null) {
			// getAttribute returns "" for an absent attribute, so both "not found" cases return
			// "".
			return creativeXML.getAttribute("id");
		} return "";
	}
	
	/**
	 * @return	<Linear>, <Companion> or <NonLinear> id of first creative resource, or "" if not found
	 */
	public String resourceID() {
		if (nodeXML != null) {
			return nodeXML.getAttribute("id");
		} return "";
	}
	
	/**
	 * @return	"adId" attribute from <Creative>
	 */
	public String creativeAdID() {
		if (creativeXML != null) {
			return creativeXML.getAttribute("adId");
		} return "";
	}
	
	/**
	 * @return	"apiFramework" attribute from <Linear>, <Companion> or <NonLinear>
	 */
	public String resourceApiFramework() {
		if (nodeXML != null) {
			return nodeXML.getAttribute("apiFramework");
		} return "";
	}
	
	/**
	 * @return	"apiFramework" attribute from the first <Creative> container
	 */
	public String creativeApiFramework() {
		if (creativeXML != null) {
			return creativeXML.getAttribute("apiFramework");
		} return "";
	}
	
	/**
	 * @return	"sequence" attribute from the current <Creative> container, or 0 if undefined
	 */
	public int creativeSequence() {
		if (creativeXML != null) {
			try {
				return Integer.parseInt(creativeXML.getAttribute("sequence"));
			} catch (Exception e) { return 0; }
		}
		return 0;
	}

}
