/*
 * Parses the Companion children of a CompanionAds element into companion members and later picks
 * the member that best fits a requested slot. initFromXML builds the handler and links it to the
 * enclosing creative's parent. If that parent's VAST sits inside a wrapper that has a creative
 * handler, it links to that handler too. getCompanionForSize scores this handler's members, plus
 * the wrapper's companions for the same creative sequence, with getBestCandidateFromCompanions and
 * returns whichever side fits better. creativeSequence reads the sequence attribute of the
 * Creative element passed in as cXml.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class VVCompanionHandler extends VVBaseResource
{
	/**
	 * The enclosing Creative element, kept so creativeSequence can read its sequence attribute; it
	 * is also passed to each companion while parsing.
	 */
	private Element creativeXML;
	
	/**
	 * Companions parsed from this block, in document order; initFromXML returns null rather than a
	 * handler with none.
	 */
	private List<VVVastCompanion> _members = new ArrayList<VVVastCompanion>();
	   
    private VVCreativeParent parent;
    private VVVast vastparent;
    /**
     * Creative handler of the wrapper VAST around this one, or null; its companions for the same
     * sequence compete with this handler's members in getCompanionForSize.
     */
    private VVCreativeHandler vastParentCreativeHandler;
    private VVVast vastParent;
 	
	public VVCompanionHandler() {
	}
	
	
   /**
    * xml is the CompanionAds element and cXml the enclosing Creative element. Returns null if no
    * companion could be parsed, reporting CompanionGeneralAdsError to the parent's event handler
    * when it has one, and also returns null if anything throws during parsing.
    */
   static public VVCompanionHandler initFromXML(Element xml, VVCreativeParent p, Element cXml)
   {
       VVCompanionHandler handler = new VVCompanionHandler();
	
       try {
       	handler.creativeXML = cXml;
       	        
           
           handler.parent = p;
           // Walks parent, then its VAST, then that VAST's wrapper, then the wrapper's creative
           // handler, stopping quietly at any missing link, so a VAST that is not wrapped leaves
           // vastParentCreativeHandler null.
           if(handler.parent.vastParent() != null) {
               handler.vastParent = handler.parent.vastParent();
               if(handler.vastParent != null) {
                   if(handler.vastParent.parentWrapper() != null) {
                       if(handler.vastParent.parentWrapper().creativeHandler != null) {
                           handler.vastParentCreativeHandler = handler.vastParent.parentWrapper().creativeHandler;
                       }
                   }
               }
           }
           VVEventHandler parentEventHandler = null;
           

           if(handler.parent.eventHandler() != null) {
               parentEventHandler = handler.parent.eventHandler();
           }
           
           
           boolean noContentError = (xml == null);
           
           /*
            **	Go through the Companion elements of this CompanionAds block
            **/
     
           		for (VVNode creativeNode : XMLParser.getChildNodes(xml))
           		{
                   
                    
                   // The tag match ignores case; any other tag is logged and skipped, and a
                   // Companion whose own parse returns null is dropped rather than failing the
                   // block.
                   if(creativeNode.getLocalName().equalsIgnoreCase("Companion")) {
                       VVVastCompanion companion = VVVastCompanion.initFromXML(creativeNode, handler.parent, handler.creativeXML);
                       if(companion != null) {
                           handler._members.add(companion);
                       }
                   } else {
                       Log.e("Unexpected tag in Companions: " +creativeNode.getLocalName());
                   }
               }
           		
           
           // An empty result is treated like missing content, so a block whose Companion children
           // all fail to parse yields no handler.
           if (noContentError || handler._members.size() == 0) {
               if(parentEventHandler != null) {
                   parentEventHandler.reportType(VVErrorType.CompanionGeneralAdsError, 0, handler.vastParent.uriString);
               }
               return null;
           }

       } catch (Exception e) {
           Log.e("Could not parse CompanionHandler");
           e.printStackTrace();
           return null;
       }
       
       return handler;

   }
   
   
   
   /*
   ** Method to choose the best available companion from a given list.
   */
    
   public Map<String, Object> getBestCandidateFromCompanions(List<VVVastCompanion> companions, Point size, String slotID)
	  	{
	      // Each candidate is a map holding scaledError and unscaledError as Float and the
	      // converted companion under "creative"; getCompanionForSize reads these same keys back.
	      List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
	      
	      for (VVVastCompanion creative: companions )
	      {
	    	  // Every companion in the list gets the list size written into availableCompanions,
	    	  // whether or not it matches slotID.
	    	  creative.availableCompanions = companions.size();
	          // A null slotID accepts every companion; otherwise the slot IDs must match, ignoring
	          // case.
	          if ( (creative.adSlotID().equalsIgnoreCase(slotID)) || (slotID == null) )
	          {
	              float width = 0;
	              float height = 0;
	              float scaledError;
	              
	              // Size preference: the expanded size when both of its dimensions are nonzero,
	              // else the asset size when both are nonzero, else the declared width and height.
	              if(creative.expandedWidth() != 0 && creative.expandedHeight() != 0)
	              {
	                  width = creative.expandedWidth();
	                  height = creative.expandedHeight();
	                  
	              } else {
	                  if(creative.assetWidth() != 0 && creative.assetHeight() != 0) {
	                      width = creative.assetWidth();
	                      height = creative.assetHeight();
	                  } else {
	                      width = creative.width();
	                      height = creative.height();
	                  }

	              }
	              
	              // Worked example: slot 300x250 (area 75000) and companion 300x600 (area 180000)
	              // give unscaledError 105000. The companion is too tall, and the slot's aspect
	              // 1.2 exceeds the companion's 0.5, so it is scaled by 250/600 to 125x250. That
	              // gives area 31250 and scaledError 43750.
	              float unscaledError = Math.abs((width*height)-(size.y*size.x));
	              // A companion within both slot dimensions keeps its plain area difference; one
	              // exceeding either dimension is first shrunk, keeping its aspect ratio, until it
	              // fits.
	              if (height <= size.y && width <= size.x) {
	                  // both are smaller for this creative. scaledError is same as unscaledError.
	                  scaledError = unscaledError;
	                  
	              } else {
	                  // one or both violates the size constraint.
	                  
	                  // first find out the aspect ratios of the asset and of the view where it will be shown
	                  float arContainer = (float) size.x/size.y;
	                  // The aspect ratio of the size chosen above, in floating point
	                  float arAsset = width/height;
	                  
	                  // now, based on the aspect ratios determine whether the image
	                  // will fill the container's height or its width
	                  
	                  if (arContainer > arAsset) {
	                      // asset looks taller; fit it to the container's height
	                      float factor = size.y/height; // shrink by this factor
	                      width = width * factor;
	                      height = size.y;
	                  } else {
	                      // asset looks wider; fit it to the container's width
	                      float factor = size.x/width; // shrink by this factor
	                      height = height * factor;
	                      width = size.x;
	                  }
	                  // now, the height & width are conforming to the constraints.
	                  scaledError = (float) Math.abs( (width*height)-(size.y*size.x) );
	                  
	              }
	              
	              Map<String, Object> candidate = new HashMap <String, Object>();
	              candidate.put("scaledError", scaledError);
	              candidate.put("unscaledError", unscaledError);
	              // The map stores the companion after conversion by companionFromVastLinear, so
	              // callers receive that converted object, not the parsed member.
	              candidate.put("creative", VVCompanion.companionFromVastLinear(creative));
	              
	              candidates.add(candidate);
	          }
	      }
	      
	      if(candidates.size() > 0) {
	          // Sorts by scaledError ascending, with unscaledError breaking ties, so element 0 is
	          // the smallest error. Errors are absolute area differences, so the closest fit to
	          // the slot comes first.
	          Collections.sort(candidates, new Comparator<Map<String, Object>>() {
	              public int compare(Map<String, Object> c1, Map<String, Object> c2) {
	                  Float s1 = (Float) c1.get("scaledError");
	                  Float s2 = (Float) c2.get("scaledError");
	                  int sComp = s1.compareTo(s2);
	                  if(sComp != 0) 
	                  {
	                      return sComp;
	                  }
	                  Float u1 = (Float) c1.get("unscaledError");
	                  Float u2 = (Float) c2.get("unscaledError");
	                  return u1.compareTo(u2);
	              }});
	          // When no companion matched the slot, null is returned instead of a candidate map.
	          return candidates.get(0);
	      } else { 
	          return null;
	      }
	  	}




	  	
	  	/**
	  	 * Falls back to 0 when the attribute is missing or not an integer; sequence 0 makes
	  	 * companionsForSequence search the wrapper's unsequenced creatives.
	  	 */
	  	public int creativeSequence() {
	  	    
	  	    int sequence = 0;
	  	    try {
	  	    	sequence = Integer.parseInt(creativeXML.getAttribute("sequence"));
	  	        
	  	    }catch (Exception e) {
	  	        
	  	    }
	  	    
	  	     return sequence;
	  	}

	  	/**
	  	 * The side with the smaller scaledError wins, then the smaller unscaledError. A full tie
	  	 * favours this handler's own companion. If only one side has a candidate, that side wins;
	  	 * with none, the result is null.
	  	 */
	  	public VVCompanion getCompanionForSize(Point size, String slotID) {
	  	    Map<String, Object> creativeFirstBest = getBestCandidateFromCompanions(_members, size, slotID);
	  	    Map<String, Object> wrapperFirstBest = null;
	  	    if (vastParentCreativeHandler != null) {
	  	        // Wrapper candidates come from the wrapper creatives whose sequence number equals
	  	        // this creative's.
	  	        wrapperFirstBest = getBestCandidateFromCompanions(vastParentCreativeHandler.companionsForSequence(creativeSequence()), size, slotID);
	  	    }
	  	    
	  	    if (creativeFirstBest != null) {
	  	        if (wrapperFirstBest != null) {
	  	            float creativeError = (Float) creativeFirstBest.get("scaledError");
	  	            float wrapperError = (Float) wrapperFirstBest.get("scaledError");
	  	            if (creativeError < wrapperError) {
	  	                return (VVCompanion) creativeFirstBest.get("creative");
	  	            } else if (wrapperError < creativeError) {
	  	                return (VVCompanion) wrapperFirstBest.get("creative");
	  	            } else {
	  	                creativeError = (Float) creativeFirstBest.get("unscaledError");
	  	                wrapperError = (Float) wrapperFirstBest.get("unscaledError");
	  	                if (creativeError < wrapperError) {
	  	                    return (VVCompanion) creativeFirstBest.get("creative");
	  	                } else if (wrapperError < creativeError) {
	  	                    return (VVCompanion) wrapperFirstBest.get("creative");
	  	                } else {
	  	                    return (VVCompanion) creativeFirstBest.get("creative");
	  	                }
	  	            }
	  	        } else { 
	  	            return (VVCompanion) creativeFirstBest.get("creative");
	  	        }
	  	    } else if (wrapperFirstBest != null) {
	  	        return (VVCompanion) wrapperFirstBest.get("creative");
	  	    } else {
	  	        return null;
	  	    }
	  	    
	  	}

	  	
	  	 /**
	  	  * Returns the live list, not a copy, so changes made by a caller alter what
	  	  * getCompanionForSize considers.
	  	  */
	  	 public List<VVVastCompanion> members()
	     {
	         return _members;
	     }
	     
}
