/*
 * Holds the tracking URLs of an ad break, grouped by break start, break end and error, and sends
 * requests to them. initFromXML feeds Tracking children through addEvent, which drops strings that
 * are not URLs. reportEvent later submits one GET per URL of the given type to a shared pool,
 * passing each URL through cacheBreak, and ignores the responses.
 */
package com.obteto.mobilesdk.vmap;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Element;

public class VVAdBreakEventHandler {
  /**
   * All instances share one pool of 20 threads, so a handler per break adds no threads.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(20);
  /**
   * Each handler has its own RestTemplate, used from the pool threads by every request it submits.
   */
  RestTemplate REST = VVRestTemplate.newREST();

  // Tracking URLs listed in the XML, by event type
  private Map<VVTrackingType, List<String>> events = new HashMap<VVTrackingType, List<String>>();

  public static VVAdBreakEventHandler initFromXML(Element evBranch) {
    VVAdBreakEventHandler eventHandler = new VVAdBreakEventHandler();
    try {
      List<VVNode> nodes = XMLParser.getChildNodes(evBranch);
      for (VVNode node : nodes) {
        if (node.getLocalName().equalsIgnoreCase("Tracking")) {
          String event = node.getAttribute("event");
          // An unrecognised or missing event attribute is skipped.
          VVTrackingType type = VVTrackingType.AdBreakStart;
          if (event.equalsIgnoreCase("breakstart"))
            type = VVTrackingType.AdBreakStart;
          else if (event.equalsIgnoreCase("breakend"))
            type = VVTrackingType.AdBreakEnd;
          else if (event.equalsIgnoreCase("error"))
            type = VVTrackingType.AdBreakError;
          else
            continue;
          String urlString = node.getValue();
          eventHandler.addEvent(type, urlString);
        } else {
          Log.e("Unexpected tag in AdBreakEventHandler: " + node.getLocalName());
        }
      }
    } catch (Exception e) {
      Log.e("Could not parse AdBreakEventHandler");
      e.printStackTrace();
      // Returns null on any exception, which leaves the break's handler null.
      return null;
    }
    return eventHandler;
  }

  public void addEvent(VVTrackingType eType, String urlString) {
    if (!VVUtils.isUrl(urlString))
      return;
    // Lists are created on first use; duplicate URLs are kept and each one is requested.
    if (this.events.get(eType) == null) {
      this.events.put(eType, new ArrayList<String>());
    }
    this.events.get(eType).add(urlString);
  }

  public void reportEvent(final VVTrackingType eType) {
    final List<String> eventsOfType = this.events.get(eType);
    // Returns at once; the requests finish in no fixed order and failures are only printed.
    if (eventsOfType != null && eventsOfType.size() > 0) {
      for (final String url : eventsOfType) {
        executor.submit(new Runnable() {
          public void run() {
            try {
              REST.getForObject(VVUtils.cacheBreak(url), String.class);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  }
}
