package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.VVLatency;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVTrackingType;
import com.obteto.mobilesdk.vplayer.VVBasicPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Element;

public class VVClickHandler {
	public VVClickThroughDelegate throughDelegate;
	private VVErrorHandler errorHandler;
	private VVClickHandler parentClickHandler;
	private Map<VVTrackingType, List<Map<String, Object>>> events;
	private VVBasicPlayer player;
	
	/**
	 * Player state kept alongside the player; setPlayer resets lastRate to infinity as a "no rate
	 * seen yet" value.
	 */
	private float lastVolume;
	private float lastRate;
	
	/**
	 * A fixed pool of five threads, shared by all handlers, sends tracking pixels in the
	 * background.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5);
	RestTemplate REST = VVRestTemplate.newREST();
	
	public VVClickHandler() {
		events = new HashMap<VVTrackingType, List<Map<String, Object>>>();
	}
	
	public static VVClickHandler initWithParentHandler(VVClickHandler p, VVErrorHandler e) {
		VVClickHandler handler = new VVClickHandler();
		VVClickThrough clickThrough = new VVClickThrough();
		
		handler.errorHandler = e;
		handler.parentClickHandler = p;
		handler.throughDelegate = clickThrough;
		
		return handler;
	}
	
	
	/**
	 * Sets the video player
	 * @param p	the player
	 */
	public void setPlayer(VVBasicPlayer p) {
		this.player = p;
		lastRate = Float.POSITIVE_INFINITY;
	}
	
	/**
	 * add tracking url for certain click event
	 * @param eType
	 * @param urlString
	 * @return always false
	 */
	public boolean addEvent(VVTrackingType eType, String urlString) {
		// URLs that fail the check are dropped silently, and the method returns false in either
		// case.
		if (VVUtils.isUrl(urlString)) {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("urlString", urlString);
			// A list is created on the first event of each type; adding the same URL twice fires
			// it twice.
			if (events.get(eType) == null) events.put(eType, new ArrayList<Map<String, Object>>());
			events.get(eType).add(event);
		} return false;
	}
	
	/**
	 * add tracking url for certain click event, with an additional associated click id
	 * @param eType
	 * @param clickID
	 * @param urlString
	 * @return always false
	 */
	public boolean addEventWithClickID(VVTrackingType eType, String clickID, String urlString) {
		if (VVUtils.isUrl(urlString)) {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("clickID", clickID);
			event.put("urlString", urlString);
			if (events.get(eType) == null) events.put(eType, new ArrayList<Map<String, Object>>());
			events.get(eType).add(event);
		} return false;
	}
	
	public boolean addEventFromXML(VVTrackingType eType, Element xml) {
		if (xml != null) {
			String id = xml.getAttribute("id");
			String urlString = XMLParser.getValue(xml);
			return addEventWithClickID(eType, id, urlString);
		} return false;
	}
	
	public void reportEvent(VVTrackingType eType) {
		List<Map<String, Object>> eventsOfType = events.get(eType);
		if (eventsOfType != null) {
			for (final Map<String, Object> event : eventsOfType) {
				// Click-through types open their URL through the delegate; every other type is
				// fired as a background GET request.
				if (eType == VVTrackingType.LinearClickThrough
						|| eType == VVTrackingType.NonLinearClickThrough
						|| eType == VVTrackingType.CompanionClickThrough) {
					throughDelegate.openURL(event.get("urlString").toString());
				} else {
					executor.submit(new Runnable() { // track pixel
						public void run() {
							// The event map itself is the timing key, so two reports of the same
							// event that overlap share one start time.
							VVLatency.markStartFor(event); // latency check
							String url = VVUtils.cacheBreak((String)event.get("urlString"));
							// If the request throws, markEndFor is skipped and the start entry
							// stays in the latency map.
							REST.getForObject(url, String.class);
							VVLatency.markEndFor(event); // latency check
						}
					});
				}
			}
		}
	}
	
	/**
	 * Checks if any of the 4 click through types are available for click event. 
	 * If any of them are available for an icon, companion ad, NonLinear ad, 
	 * or Linear ad, return true
	 */
	public boolean hasClickThrough() {
		// Icon click-throughs count here, but reportEvent does not treat them as click-throughs to
		// open.
		int clickThroughs = 0;
		List<Map<String, Object>> linearSets = events.get(VVTrackingType.LinearClickThrough);
		List<Map<String, Object>> nonlinearSets = events.get(VVTrackingType.NonLinearClickThrough);
		List<Map<String, Object>> companionSets = events.get(VVTrackingType.CompanionClickThrough);
		List<Map<String, Object>> iconSets = events.get(VVTrackingType.IconClickThrough);
		
		clickThroughs += ((linearSets != null) ? linearSets.size() : 0) +
				 ((nonlinearSets != null) ? nonlinearSets.size() : 0) +
				 ((companionSets != null) ? companionSets.size() : 0) +
				 ((iconSets != null) ? iconSets.size() : 0);
		
		if (clickThroughs > 0) {
			return true;
		} return false;
	}
}
