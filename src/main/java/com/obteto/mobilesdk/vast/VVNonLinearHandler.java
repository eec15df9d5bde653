/*
 * Parses an element holding NonLinear and TrackingEvents children into NonLinear variants, and
 * picks the variant that best fills a requested area. initFromXML reuses the parent's event
 * handler, or a fresh one when the parent has none. It adds TrackingEvents to that handler and
 * hands each NonLinear child to its own parser. It returns null only when parsing throws, so an
 * empty variant list is accepted. getNonLinearForSize ranks every variant, with no bandwidth
 * filter, by how much of the area is left unfilled after scaling.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVCreativeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class VVNonLinearHandler extends VVBaseResource {

    /**
     * NonLinear variants in document order; only those whose parser returned non-null are kept.
     */
    private List<VVVastNonLinear> members;

    public VVNonLinearHandler() {
        this.members = new ArrayList<VVVastNonLinear>();
    }

    static public VVNonLinearHandler initFromXML(Element xml, VVCreativeParent parent) {

        VVNonLinearHandler handler = new VVNonLinearHandler();

        try {

            if (parent.eventHandler() != null) {
                // Sharing the parent's handler means tracking events added here land directly on
                // the parent's handler.
                handler._eventHandler = parent.eventHandler();
            } else {
                handler._eventHandler = VVEventHandler.handler();
            }

            // parse XML
            for ( VVNode handlerNode : XMLParser.getChildNodes(xml)) {
                if (handlerNode.getLocalName().equalsIgnoreCase("TrackingEvents")) {
                    handler._eventHandler.addTrackingEventsFromXML(VVCreativeType.NonLinear, handlerNode);
                } else if (handlerNode.getLocalName().equalsIgnoreCase("NonLinear")) {
                    // break off into dedicated parser
                    VVVastNonLinear member = VVVastNonLinear.nonLinearFromXML(handlerNode, parent);
                    // Each variant is parsed with the creative parent rather than this handler,
                    // and a null result drops it.
                    if (member != null) {
                        handler.members.add(member);
                    }
                } else {
                    Log.e("Unexpected tag in NonLinearHandler: " + handlerNode.getLocalName());
                }
            }

        } catch (Exception e) {
            Log.e("Could not parse NonLinearHandler");
            e.printStackTrace();
            return null;
        }

        return handler;
    }

    /**
     * Returns null only when there are no members; a single member is returned without any size
     * check.
     */
    public VVNonLinear getNonLinearForSize(Point size) {
        if (this.members.size() == 1) {
            // quick return if only one option
            return VVNonLinear.nonLinearFromVastNonLinear(this.members.get(0));
        }

        List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
        for (VVVastNonLinear creative : this.members) {
            double unscaledWidth = creative.width();
            double unscaledHeight = creative.height();
            // Absolute, as in the linear version, so the closest size sorts first.
            double unscaledError = Math.abs(unscaledWidth*unscaledHeight - size.y*size.x);
            double scaledWidth = unscaledWidth;
            double scaledHeight = unscaledHeight;
            // Same fill rule as the linear handler: for a 640x360 request, 640x480 scales to
            // 480x360 (scaled error 57600) and 1280x720 to 640x360 (scaled error 0).
            if (creative.scalable() || (unscaledHeight > size.y || unscaledWidth > size.x)) {
                // scale if the creative is scalable or larger than requested
                // scale such that the requested area is filled with some letter or pillar boxing

                double reqRatio = (double) size.x/size.y;
                double creativeRatio = (double) creative.width()/creative.height();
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

            // Also absolute: the scaled result that leaves the least of the area empty ranks
            // first.
            double scaledError = Math.abs(scaledWidth*scaledHeight - size.y*size.x);
            Map<String, Object> candidate = new HashMap<String, Object>();
            candidate.put("scaledError", scaledError);
            candidate.put("unscaledError", unscaledError);
            candidate.put("creative", creative);
            candidates.add(candidate);
        }

        if (candidates.size() > 0) {
            // Scaled error ranks first here, the reverse of the linear handler, so in the example
            // 1280x720 wins; native-size error breaks ties, and the stable sort keeps document
            // order for full ties.
            Collections.sort(candidates, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> c1, Map<String, Object> c2) {

                    // try to get the smallest scaling factor first
                    Double s1 = (Double)c1.get("scaledError");
                    Double s2 = (Double)c2.get("scaledError");
                    int sComp = s1.compareTo(s2);
                    if (sComp != 0) {
                        return sComp;
                    }

                    // try to get most exact size
                    Double u1 = (Double)c1.get("unscaledError");
                    Double u2 = (Double)c2.get("unscaledError");
                    return u1.compareTo(u2);
                }
            });

            return VVNonLinear.nonLinearFromVastNonLinear((VVVastNonLinear)candidates.get(0).get("creative"));
        } else {
            return null;
        }
    }
}
