/*
 * Parses a VAST Linear element into media file variants plus the timing, skip, click, tracking and
 * icon data they share, then picks one variant for a screen size and bandwidth. initFromXML walks
 * the child elements. It sends click and tracking data to the handler's event handler and each
 * MediaFile into members. It reports an error and returns null when the duration is zero or no
 * media file survived. The handler is passed as parent to each media file and to the icon handler,
 * and the accessors at the end expose what it parsed.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVCreativeType;
import com.obteto.mobilesdk.vmap.VVTrackingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class VVLinearHandler implements VVVastLinearParent {

    /**
     * Media file variants in the order their MediaFile elements appear; only those whose parser
     * returned non-null are kept.
     */
    private List<VVVastLinear> members;
    private VVEventHandler _eventHandler;
    private float _skipOffset;
    /**
     * Seconds from the Duration element; stays 0 when that element is missing, which makes
     * initFromXML reject the creative.
     */
    private float _duration;
    private VVVast _vastParent;
    private VVIconHandler _iconHandler;

    public VVLinearHandler() {
        this.members = new ArrayList<VVVastLinear>();
    }

    /**
     * Returns null on any exception during parsing and on the two validation failures below, so
     * callers must check for null; parent is read inside the try, so a null parent also yields
     * null.
     */
    public static VVLinearHandler initFromXML(Element xml, VVCreativeParent parent, Element creativeXML) {
        VVLinearHandler handler = new VVLinearHandler();
        try {

        handler._vastParent = parent.vastParent();
        // Tracking and click events parsed below are added to this handler, which is created from
        // the parent's event handler rather than being that handler itself.
        handler._eventHandler = VVEventHandler.handlerWithParentHandler(parent.eventHandler());
        
        // A missing skipOffset leaves the skip offset at 0. HH:MM:SS(.mmm) gives seconds and n%
        // a negative fraction of the duration, as for other VAST offsets.
        if (!VVUtils.isEmpty(xml.getAttribute("skipOffset")))
            handler._skipOffset = VVUtils.intervalFromString(xml.getAttribute("skipOffset"));

        // parse XML
        for (VVNode handlerNode : XMLParser.getChildNodes(xml)) {
            if (handlerNode.getLocalName().equalsIgnoreCase("Icons")) {
                handler._iconHandler = VVIconHandler.initFromXML(handlerNode, handler);
            } else if (handlerNode.getLocalName().equalsIgnoreCase("CreativeExtensions")){
                // ignored
            } else if (handlerNode.getLocalName().equalsIgnoreCase("Duration")){
                handler._duration = VVUtils.intervalFromString(handlerNode.getValue());
            } else if (handlerNode.getLocalName().equalsIgnoreCase("TrackingEvents")){
                handler._eventHandler.addTrackingEventsFromXML(VVCreativeType.Linear, handlerNode);
            } else if (handlerNode.getLocalName().equalsIgnoreCase("AdParameters")) {
                // ignored
            } else if (handlerNode.getLocalName().equalsIgnoreCase("VideoClicks")) {
                // VideoClicks
                for ( VVNode clickNode : XMLParser.getChildNodes(handlerNode) ) {
                    if (clickNode.getLocalName().equalsIgnoreCase("ClickThrough")) {
                        // Each VideoClicks child is stored under its own tracking type; any other
                        // child is logged and skipped without stopping the parse.
                        handler._eventHandler.addClickEventFromXML(VVTrackingType.LinearClickThrough, clickNode);
                    } else if (clickNode.getLocalName().equalsIgnoreCase("ClickTracking")) {
                        handler._eventHandler.addClickEventFromXML(VVTrackingType.LinearClickTracking, clickNode);
                    } else if (clickNode.getLocalName().equalsIgnoreCase("CustomClick")) {
                        handler._eventHandler.addClickEventFromXML(VVTrackingType.LinearCustomClick, clickNode);
                    } else {
                        Log.e("Unexpected tag in VideoClicks: " + clickNode.getLocalName());
                    }
                }
            } else if (handlerNode.getLocalName().equalsIgnoreCase("MediaFiles")) {
                // MediaFiles
                for (VVNode mediaFileNode : XMLParser.getChildNodes(handlerNode)) {
                    if (mediaFileNode.getLocalName().equalsIgnoreCase("MediaFile")) {
                        // The handler is passed as the media file's VVVastLinearParent; a null
                        // result means the file was rejected, and it is left out.
                        VVVastLinear member = VVVastLinear.linearFromXML(mediaFileNode, handler);
                        if (member != null) {
                            handler.members.add(member);
                        }
                    } else {
                        Log.e("Unexpected tag in MediaFiles: " + mediaFileNode.getLocalName());
                    }
                }
            } else {
                Log.e("Unexpected tag in LinearHandler: " + handlerNode.getLocalName());
            }
        }
        // error out if invalid
        if (handler._duration == 0) {
            handler._eventHandler.reportType(VVErrorType.UnexpectedDuration, 0, parent.vastParent().uriString);
            return null;
        } else if (handler.members.size() == 0) {
            handler._eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, parent.vastParent().uriString);
            return null;
        }

        } catch (Exception e) {
            Log.e("Could not parse LinearHandler");
            e.printStackTrace();
            return null;
        }
    
        return handler;
    }

    /**
     * Returns null when there are no members or when every member fails the bandwidth cutoff; size
     * holds the target width in x and height in y.
     */
    public VVLinear getLinearForSize(Point size, double bufferBps) {
        // With exactly one variant, it is returned even if its bitrate or size would otherwise
        // rule it out.
        if (this.members.size() == 1) {
            // quick return if only one option
            return VVLinear.linearFromVastLinear(this.members.get(0));
        }

        List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
        for (VVVastLinear creative : this.members) {
            // Keeps only variants below 85% of bufferBps; with bufferBps 1000 the cutoff is 850,
            // so bitrate 800 passes and 900 is dropped.
            if (creative.bitrate() < bufferBps*0.85) {
                float unscaledWidth = creative.width();
                float unscaledHeight = creative.height();
                // Area difference at native size: for a 640x360 request, 640x480 gives |307200 -
                // 230400| = 76800 and 1280x720 gives 691200.
                float unscaledError = Math.abs(unscaledWidth*unscaledHeight - size.y*size.x);
                float scaledWidth = unscaledWidth;
                float scaledHeight = unscaledHeight;
                if (creative.scalable() || (unscaledHeight > size.y || unscaledWidth > size.x)) {
                    // scale if the creative is scalable or larger than requested
                    // scale such that the requested area is filled with some letter or pillar boxing
                    float reqRatio = (float) size.x/size.y;
                    // For 640x480 against 640x360, 1.33 < 1.78, so it fills vertically to 480x360,
                    // scaled error 57600; 1280x720 has the same ratio, takes the else branch and
                    // scales to exactly 640x360, scaled error 0.
                    float creativeRatio = (float) creative.width()/creative.height();
                    if (reqRatio > creativeRatio) {
                        // fill vertically
                        scaledWidth = (size.y/unscaledHeight)*unscaledWidth;
                        scaledHeight = size.y;

                    } else {
                        // fill horizontally
                        scaledHeight = (size.x/unscaledWidth)*unscaledHeight;
                        scaledWidth = size.x;
                    }
                }

                float scaledError = Math.abs(scaledWidth*scaledHeight - size.y*size.x);
                Map<String, Object> candidate = new HashMap<String, Object>();
                candidate.put("scaledError", scaledError);
                candidate.put("unscaledError", unscaledError);
                candidate.put("bitrate", creative.bitrate());
                candidate.put("creative", creative);
                candidates.add(candidate);
            }
        }

        if (candidates.size() > 0) {
            // Native-size error ranks first and scaled error only breaks ties, so 640x480 (76800)
            // beats 1280x720 (691200) despite its worse scaled fit; Collections.sort is stable, so
            // full ties keep XML order.
            Collections.sort(candidates, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> c1, Map<String, Object> c2) {
                    // try to get the exact dimensions first
                    Float s1 = (Float)c1.get("unscaledError");
                    Float s2 = (Float)c2.get("unscaledError");
                    int sComp = s1.compareTo(s2);
                    if (sComp != 0) {
                        return sComp;
                    }
                    
                    // try to get smallest scaling factor
                    Float u1 = (Float)c1.get("scaledError");
                    Float u2 = (Float)c2.get("scaledError");
                    return u1.compareTo(u2);
                }
            });

            return VVLinear.linearFromVastLinear((VVVastLinear)candidates.get(0).get("creative"));
        } else {
            return null;
        }
    }

    public VVEventHandler eventHandler() {
        return this._eventHandler;
    }

    public VVVast vastParent() {
        return this._vastParent;
    }

    public float skipOffset() {
        return this._skipOffset;
    }

    public float duration() {
        return this._duration;
    }

    public VVIconHandler iconHandler() {
        return this._iconHandler;
    }




}
