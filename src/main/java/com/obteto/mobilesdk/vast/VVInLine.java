/*
 * Parses a VAST InLine element into ad metadata, a tracking event handler linked to the parent
 * VVVast's handler, and a creative handler, then serves creatives by delegating to that creative
 * handler. Parsing walks the child elements once. Tags meant to appear once keep their first value
 * and report VastInvalidSchema on repeats. An AdSystem shorter than three characters, an Error URL
 * that cannot be registered or a bad Impression URL aborts the parse with null. Any exception
 * during parsing also yields null after logging.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVTrackingType;

import org.w3c.dom.Element;

public class VVInLine implements VVCreativeParent, VVCreativeStore {
	private Element 		   xml;
	private VVVast 			   _vastParent;
	private VVEventHandler 	   _eventHandler;
    private String 			   id;
    public 	int 			   sequence;
    private String 			   adSystem;
    private String 			   adTitle;
    private String 			   description;
    private String 			   advertiser;
    private String 			   surveyUriString;
    private String 			   impressionUriString;
    private String 			   impressionID;
    private String 			   adSystemVersion;
    private VVCreativeHandler  creativeHandler;
    
    public static VVInLine initFromXML(Element element, VVVast vastParent) {
    	try {
    		VVInLine inline = new VVInLine();
    		
    		int ec_ad_system  = 0;
    		int ec_ad_title   = 0;
    		int ec_descript   = 0; 
    		int ec_advertiser = 0;
    		int ec_pricing    = 0;
    		int ec_survey     = 0;
    		int ec_error      = 0;
    		int ec_impression = 0;
    		int ec_extensions = 0;

    		inline.xml = element;
    		inline._vastParent = vastParent;
    		// A null vastParent throws here, and the catch below turns that into a null result.
    		// Errors reported on this handler also go up to the VVVast's error handler.
    		inline._eventHandler = VVEventHandler.handlerWithParentHandler(inline._vastParent.eventHandler());
    		
    		for (VVNode node : XMLParser.getChildNodes(element)) {
    			if (node.getLocalName().equalsIgnoreCase("AdSystem")) {
    				if (ec_ad_system > 0) {
    					// Reports made before the Error tag is read are cached and replayed to its
    					// URL once it is added, as long as caching has not been stopped.
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					inline.adSystem = node.getValue();
    					// For example an AdSystem of "AB" is rejected, while "ABC" passes.
    					if (inline.adSystem.length() < 3) {
    						inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    						return null;
    					}
    					ec_ad_system++;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("AdTitle")) {
    				if (ec_ad_title > 0) {
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					inline.adTitle = node.getValue();
    					ec_ad_title++;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Description")) {
    				if (ec_descript > 0) {
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					inline.description = node.getValue();
    					ec_descript++;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Advertiser")) {
    				if (ec_advertiser > 0) {
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					inline.advertiser = node.getValue();
    					ec_advertiser++;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Survey")) {
    				if (ec_survey > 0) {
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					inline.surveyUriString = node.getValue();
    					ec_survey++;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Error")) {
    				if (ec_error > 0) {
    					inline._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, inline._vastParent.uriString);
    				} else {
    					if (inline._eventHandler.addErrorHandlerFromXML(node)) {
    						ec_error++;
    					} else {
    						inline._eventHandler.reportType(VVErrorType.WrapperGeneralError, 0f, inline._vastParent.uriString);
    			            return null;
    					}
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Impression")) {
    				String uriString = node.getValue();
    				// Each Impression URL is registered as a timer for TimerStart. A URL of five
    				// characters or fewer, such as "http:", rejects the whole InLine.
    				if ((uriString.length() > 5) && (inline._eventHandler.addTimerForEvent(VVTrackingType.TimerStart, uriString))) {
    					ec_impression++;
    				} else {
    					inline._eventHandler.reportType(VVErrorType.WrapperGeneralError, 0f, inline._vastParent.uriString);
    			            return null;
    				}
    			} else if (node.getLocalName().equalsIgnoreCase("Creatives")) {
    				// A second Creatives element replaces the handler built from the first.
    				inline.creativeHandler = VVCreativeHandler.initFromXML(node, inline);
    			} else if (node.getLocalName().equalsIgnoreCase("Extensions")) {
    				// extensions are ignored
    			} else {
    				// Unknown tags are only logged, and parsing continues with the next child.
    				Log.e("Unexpected tag in InLine: " + node.getLocalName());
    			}
    		}
    		
    		return inline;
    	} catch(Exception e) {
    		Log.e("Could not parse Inline");
    		e.printStackTrace();
    		return null;
    	}
    }
    
	public VVVast vastParent() {
		return _vastParent;
	}
	
	public VVEventHandler eventHandler() {
		return _eventHandler;
	}
	
	//VV_CREATIVE_STORE
	public VVCreative getNextCreative() {
		// Null when no Creatives element was parsed.
		if (this.creativeHandler != null)
			return this.creativeHandler.getNextCreative();
		return null;
	}
	
	public VVCreative fallbackCreative(){
		if (this.creativeHandler != null)
			return this.creativeHandler.fallbackCreative();
		return null;
	}
}
