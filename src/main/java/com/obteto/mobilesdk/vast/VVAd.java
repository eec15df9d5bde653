/*
 * Parses a VAST <Ad> element into an ad that holds exactly one InLine or Wrapper child and
 * forwards creative requests to it. adFromXML walks the child nodes, building content through the
 * inline or wrapper parser and the parent VAST object. It returns null on a second content
 * element, a wrapper forbidden by the parent wrapper or ad break, no recognized content, or any
 * thrown exception.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;

import org.w3c.dom.Element;

public class VVAd implements VVCreativeStore {
	
	private VVAdType type;
	/// id is an @attribute
	private String id;
	public int sequence;
	private VVCreativeStore content;
	private VVVast vastParent;
	private VVErrorHandler errorHandler;
	
	private VVAd() {}
	
	public static VVAd adFromXML(Element e, VVVast vp) {
		VVAd ad = new VVAd();
		ad.vastParent = vp;
		try {
			ad.id = e.getAttribute("id");
			// A missing or non-numeric sequence attribute is swallowed here, leaving sequence at
			// 0.
			try { ad.sequence = Integer.parseInt(e.getAttribute("sequence")); }
			catch (Exception e2) {}
			for (VVNode adNode : XMLParser.getChildNodes(e)) {
				VVCreativeStore cs = null;
				if (adNode.getLocalName().equalsIgnoreCase("InLine")) {
					if (ad.content != null) {
						Log.e("Error: <Ad> can only have one element");
						ad.vastParent.eventHandler().reportType(VVErrorType.VastInvalidSchema, 0.0f, null);
						return null;
					}
					cs = VVInLine.initFromXML(adNode, ad.vastParent);
					ad.content = cs;
				} else if (adNode.getLocalName().equalsIgnoreCase("Wrapper")) {
					if (ad.content != null) {
						Log.e("Error: <Ad> can only have one element");
						ad.vastParent.eventHandler().reportType(VVErrorType.VastInvalidSchema, 0.0f, null);
						return null;
					}
					// The nested-wrapper and redirect checks return null without reporting an
					// error type, unlike the duplicate-content case.
					if (ad.vastParent.parentWrapper() != null && !ad.vastParent.parentWrapper().followsAdditionalWrappers()) {
						Log.e("Parent wrapper explicitly forbids nested wrappers");
						return null;
					}
					if (ad.vastParent.parentAdBreak() != null && !ad.vastParent.parentAdBreak().followRedirects()){
						Log.e("Parent ad break explicitly forbids following redirects");
						return null;
					}
					cs = VVWrapper.wrapperFromXML(adNode,ad.vastParent);
					ad.content = cs;
				} else {
					Log.e("Unexpected tag in Ad: " + adNode.getLocalName());
					ad.vastParent.eventHandler().reportType(VVErrorType.UnsupportedAdType, 0.0f, null);
				}
			}
			
			// For example, an <Ad> whose only child is unknown reaches here with no content and is
			// rejected.
			if (ad.content == null) {
				Log.e("Error: No recognized <Ad> elements");
				ad.vastParent.eventHandler().reportType(VVErrorType.VastInvalidSchema, 0.0f, null);
				return null;
			}
			
		} catch (Exception e2) {
			Log.e("Could not parse VVAd");
			e2.printStackTrace();
			return null;
		}
		
		return ad;
	}

	@Override
	public VVCreative getNextCreative() {
		// Throws if content is null; adFromXML returns null rather than an ad with no content.
		return content.getNextCreative();
	}

	@Override
	public VVCreative fallbackCreative() {
		return content.fallbackCreative();
	}
	
}
