/*
 * Parses one Creative element into handlers for its Linear, CompanionAds and NonLinearAds parts.
 * Size lookups are answered by delegating to the handler of the matching kind. It records the
 * sequence attribute, which VVCreativeHandler uses to order play. It keeps the creative handler
 * that built it, so fallback requests go back to that handler.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class VVCreative {
    private VVCreativeParent parent;
    private VVCreativeHandler parentCreativeHandler;
    private VVVast vastParent;
    private VVEventHandler parentEventHandler;
    
    /**
     * Holds VVLinearHandler, VVCompanionHandler and VVNonLinearHandler objects, with at most one
     * of each, because a repeated part is rejected while parsing.
     */
    private List<Object> handlers =  new ArrayList<Object>();
    
    /**
     * 0 when the attribute is missing or not an integer; VVCreativeHandler plays positive values
     * in order and treats 0 as a fallback creative.
     */
    public int sequence;
 
	public VVCreative() {
	}
	
	 /**
	  * Returns null when no part yields a handler or when parsing throws, so a Creative holding
	  * only CreativeExtensions is dropped.
	  */
	 static public VVCreative initFromXML(Element xml, VVCreativeHandler h, VVCreativeParent p)
	    {
		 
	        VVCreative creative = new VVCreative();
	        try {
	            creative.parentCreativeHandler = h;
	            creative.parent = p;
	            if(creative.parent.vastParent() != null) {
	                creative.vastParent = creative.parent.vastParent();
	            }
	            if(creative.vastParent.eventHandler() != null) {
	                creative.parentEventHandler = creative.vastParent.eventHandler();
	            }
	            
	            try {
	                creative.sequence = Integer.parseInt(xml.getAttribute("sequence"));
	            } catch (Exception e) {
	                
	            }
	            
	            
	            boolean noContentError = (xml == null);
	            
	            /*
	             **	Go through Creative parts, can include Linear, Non-Linear, & Companions
	             **/
	            
	            int ecLinear, ecCompanionAds, ecNonLinearAds, ecCreativeExtensions;
	            // One counter per part kind. A second Linear, CompanionAds or NonLinearAds reports
	            // VastInvalidSchema and is ignored, keeping the first.
	            ecLinear = ecCompanionAds = ecNonLinearAds = ecCreativeExtensions = 0;
	            
	            		 for (VVNode creativeNode : XMLParser.getChildNodes(xml)) {
	                   
	                    
	                    if(creativeNode.getLocalName().equalsIgnoreCase("Linear")) {
	                        if(ecLinear > 0) {
	                        	 creative.parentEventHandler.reportType(VVErrorType.VastInvalidSchema, 0, creative.vastParent.uriString);
	                        } else {
	                            // The Creative element itself is passed along so child handlers
	                            // can read its attributes, such as the companion handler's
	                            // sequence lookup.
	                            VVLinearHandler linear = VVLinearHandler.initFromXML(creativeNode, creative.parent, xml);
	                            if(linear != null) {
	                                creative.handlers.add(linear);
	                            }
	                            // The counter rises even when the first part fails to parse, so a
	                            // later duplicate is still reported and skipped rather than used
	                            // in its place.
	                            ecLinear ++;
	                        }
	                    } else if(creativeNode.getLocalName().equalsIgnoreCase("CompanionAds")) {
	                        if(ecCompanionAds > 0) {
	                        	 creative.parentEventHandler.reportType(VVErrorType.VastInvalidSchema, 0, creative.vastParent.uriString);
	                        } else {
	                            VVCompanionHandler companion = VVCompanionHandler.initFromXML(creativeNode, creative.parent, xml);
	                            if(companion != null) {
	                                creative.handlers.add(companion);
	                            }
	                            ecCompanionAds ++;
	                        }
	                    } else if(creativeNode.getLocalName().equalsIgnoreCase("NonLinearAds")) {
	                        if(ecNonLinearAds > 0) {
	                        	 creative.parentEventHandler.reportType(VVErrorType.VastInvalidSchema, 0, creative.vastParent.uriString);
	                        } else {
	                        	VVNonLinearHandler nonLinear = VVNonLinearHandler.initFromXML(creativeNode, creative.parent);
	                            if(nonLinear != null) {
	                                creative.handlers.add(nonLinear);
	                            }
	                            ecNonLinearAds ++;
	                        }
	                    } else if(creativeNode.getLocalName().equalsIgnoreCase("CreativeExtensions")) {
	                        // CreativeExtensions are counted so they are not logged as unexpected,
	                        // but their content is not parsed.
	                        ecCreativeExtensions ++;
	                    } else {
	                        Log.e("Unexpected tag in Creative: " + creativeNode.getLocalName());
	                    }

	                }

	            if (noContentError || creative.handlers.size() == 0) {
	                return null;
	            }

	        } catch (Exception e) {
	            Log.e("Could not parse Creative");
	            e.printStackTrace();
	            return null;
	        }
	        
	        return creative;

	    }

	    public VVLinear getLinearForSize(Point size, double bitrate)
	    {
	        // Returns the answer of the first linear handler found; since duplicates are rejected
	        // during parsing, there is at most one.
	        for (Object handler : handlers) {
	            if (handler instanceof VVLinearHandler) {
		          	  return ((VVLinearHandler) handler).getLinearForSize(size,bitrate);
	            }
	        }
	        return null;
	    }
	    
	    public VVNonLinear getNonLinearForSize(Point size)
	    {
	        for (Object handler : handlers) {
	            if (handler instanceof VVNonLinearHandler) {
		          	  return ((VVNonLinearHandler) handler).getNonLinearForSize(size);
	            }
	        }
	        return null;
	    }

	    public VVCompanion getCompanionForSlotID(String slotID)
	    {
	    	   for (Object handler : handlers) {
		            if (handler instanceof VVCompanionHandler) {
			          	  // The slot ID narrows the candidates here, and an empty Point is passed
			          	  // in place of a size.
			          	  return ((VVCompanionHandler) handler).getCompanionForSize(new Point(), slotID);
		            }
		        }
	        return null;
	    }
	    
	    public VVCompanion getCompanionForSize(Point size)
	    {
	        for (Object handler : handlers) {
		            if (handler instanceof VVCompanionHandler) {
			          	  // A null slot ID lets every companion compete on size alone.
			          	  return ((VVCompanionHandler) handler).getCompanionForSize(size, null);
		            }
		        }
	        return null;
	     }

	    public List<VVVastCompanion> companions()
	    {
	        return null;
	    }
	    
	    public VVCreativeHandler getParentCreativeHandler(){
	    	return parentCreativeHandler;
	    }
	    
	    /**
	     * Delegates to the creative handler, which tracks which fallback creatives are lent out
	     * and which are confirmed.
	     */
	    public VVCreative fallbackCreative() {
	    	return parentCreativeHandler.fallbackCreative();
	    }
	    
	    public void useAsBackfillCreative() {
	    	parentCreativeHandler.useAsFallbackCreative(this);
	    }
	    
}
