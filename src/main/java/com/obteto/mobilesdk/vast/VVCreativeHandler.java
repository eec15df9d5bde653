/*
 * Parses a Creatives element into creatives and hands them out in play order. Creatives with a
 * positive sequence are returned by getNextCreative in ascending sequence. Unsequenced ones form
 * the fallback pool, which becomes the play source only when no creative is sequenced.
 * fallbackCreative lends out fallback creatives, and useAsFallbackCreative confirms one; the next
 * getNextCreative returns unconfirmed ones to the pool.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class VVCreativeHandler implements VVCreativeStore{
    
	private VVCreativeParent parent;
    private VVVast vastParent;
    private VVEventHandler parentEventHandler;
    
    private List<VVCreative> sequencedCreatives = new ArrayList<VVCreative> ();
    private List<VVCreative> fallbackCreatives = new ArrayList<VVCreative> ();
    /**
     * The list getNextCreative draws from; it starts as fallbackCreatives and switches to
     * sequencedCreatives in initFromXML when any sequence is positive.
     */
    private List<VVCreative> source = fallbackCreatives;
    private List<VVCreative> unusedFallbackCreatives = new ArrayList<VVCreative> ();
    
    private VVCreative currentCreative;
    private VVCreative _fallbackCreative;
    /**
     * The next sequence number to look for: 1 in sequenced mode, 0 otherwise, where only
     * sequence-0 creatives match.
     */
    private int sequence;
    private int maxSeq;
    
	public VVCreativeHandler() {
	}
	
	 static public VVCreativeHandler initFromXML(Element xml, VVCreativeParent p)
	    {
	        VVCreativeHandler handler = new VVCreativeHandler();
	        try {
	            handler.sequence = 0;
	            handler.maxSeq = 0;
	            handler.parent = p;
	            if (handler.parent.vastParent() != null) {
	                handler.vastParent = handler.parent.vastParent();
	            }
	            if(handler.parent.eventHandler() != null) {
	                handler.parentEventHandler = handler.parent.eventHandler();
	            }


	            boolean noContentError = (xml == null);
	          				
	           for (VVNode creativeNode : XMLParser.getChildNodes(xml)) {
	                
	                if(creativeNode.getLocalName().equalsIgnoreCase("Creative")) {
	                    VVCreative creative = VVCreative.initFromXML(creativeNode, handler, handler.parent);
	                    if(creative != null) {
	                        if(creative.sequence > handler.maxSeq) {
	                            handler.maxSeq = creative.sequence;
	                        }
	                        // Creatives with sequence 0, from a missing or unparsable attribute,
	                        // go to the fallback pool instead of the ordered list.
	                        if(creative.sequence > 0) {
	                            handler.sequencedCreatives.add(creative);
	                        } else {
	                            handler.fallbackCreatives.add(creative);
	                        }
	                    }
	                } else {
	                    Log.e("Unexpected tag in Creatives: " +  creativeNode.getLocalName());
	                }

	        }
	            
	            // A missing element, or one yielding no creatives at all, reports
	            // VastInvalidSchema and returns null.
	            if (noContentError || (handler.sequencedCreatives.size() == 0 && handler.fallbackCreatives.size() == 0)) {
	            	handler.parentEventHandler.reportType(VVErrorType.VastInvalidSchema, 0, handler.vastParent.uriString);
	               return null;
	            }

	            if(handler.maxSeq > 0) {
	                handler.sequence = 1;
	                handler.source = handler.sequencedCreatives;
	            }
	        } catch (Exception e) {
	            Log.e("Could not parse CreativeHandler");
	            e.printStackTrace();
	            return null;
	        }
	        
	        return handler;

	    }
	 
	
	 /**
	  * Removes the current creative from source so it is never returned again, advances the
	  * sequence and clears currentCreative; with no current creative it does nothing.
	  */
	 private void indexNextCreative()
	 {
	     if (currentCreative == null || source == null) {
	         return;
	     }
	     
	     source.remove(currentCreative);
	     
	     
	     sequence +=1;
	     
	     
	     currentCreative = null;
	     
	     return;
	 }
	 
	 
	    public VVCreative getNextCreative()
	    {
	        // Fallback creatives that were lent out but never confirmed go back into the pool
	        // before the next creative is chosen.
	        if (unusedFallbackCreatives != null && unusedFallbackCreatives.size() > 0) {
	            fallbackCreatives.addAll(unusedFallbackCreatives);
	            unusedFallbackCreatives.clear();
	        }
	        if (currentCreative != null) {
	            indexNextCreative();
	        }
	        
	        // Returns null once sequence passes maxSeq; a sequence number no creative has is
	        // skipped.
	        if ( source == null || source.size() == 0 || sequence > maxSeq) {
	            return null;
	        }
	        // Example: sequences 1 and 3 give maxSeq 3. The first call returns 1. The next removes
	        // it, finds nothing for 2 and returns 3. A third call pushes sequence to 4 and returns
	        // null. In unsequenced mode maxSeq is 0, so only one creative is returned here.
	        for (; sequence <= maxSeq; sequence++)
	        for( VVCreative creative : source )
	        {
	            if (creative.sequence == sequence) {
	                currentCreative = creative;
	                return currentCreative;
	            }
	        }
	        
	        
	        return null;
	    }
	    
	    
	    /**
	     * Also retires the current creative, then moves the first pooled fallback creative into
	     * the lent-out list and returns it. It returns null when the pool is empty, and it returns
	     * before iterating further, so the removal is safe.
	     */
	    public VVCreative fallbackCreative() {
	        if (currentCreative != null) {
	            indexNextCreative();
	        }
	        for (VVCreative rightCreative : fallbackCreatives ) {
	              _fallbackCreative = rightCreative;
	              unusedFallbackCreatives.add(_fallbackCreative);
	              fallbackCreatives.remove(_fallbackCreative);
	              return _fallbackCreative;
	        }
	        return null;
	    }
	    
	    public void useAsFallbackCreative(VVCreative creative) {
	        // Confirming keeps this creative out of the pool for good, while the other lent-out
	        // creatives return to it.
	        if(unusedFallbackCreatives.contains(creative)) {
	            unusedFallbackCreatives.remove(creative);
	            fallbackCreatives.addAll(unusedFallbackCreatives);
	            unusedFallbackCreatives.clear();
	        }
	    }
	    

	    
	    
	    /**
	     * Sequence 0 searches the fallback pool and a positive sequence searches the ordered list;
	     * creatives already removed by play or lending no longer contribute.
	     */
	    public List<VVVastCompanion> companionsForSequence(int seq) {
	        List<VVVastCompanion> results = new ArrayList<VVVastCompanion>();
	        List<VVCreative> s = fallbackCreatives;
	        if(seq > 0) {
	            s = sequencedCreatives;
	        }
	        for ( VVCreative creative : s) {
	            if(creative.sequence == seq) {
	                List<VVVastCompanion> c = creative.companions();
	                if(c != null) {
	                    results.addAll(c);
	                }
	            }
	        }
	        return results;
	    }

}
