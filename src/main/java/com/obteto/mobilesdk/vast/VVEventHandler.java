/*
 * Bundles one error handler, one click handler and one timer handler behind a single front, into
 * which VVInLine and other parsing code feed tracking and error URLs. Static factories build
 * either a linked set, where each sub-handler is made a child of the matching one in a parent, or
 * an unlinked set. Every forwarding method checks its sub-handler for null and returns false or
 * does nothing without it. XML Tracking elements are turned into VVTrackingType values through
 * TRACKING_EVENTS, then routed to the timer handler for timer events or to the click handler
 * otherwise.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVCreativeType;
import com.obteto.mobilesdk.vmap.VVTrackingType;
import com.obteto.mobilesdk.vplayer.VVBasicPlayer;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VVEventHandler {
	private VVErrorHandler errorHandler;
	private VVClickHandler clickHandler;
	private VVTimerHandler timerHandler;
	/**
	 * Keys are matched case-sensitively against the event attribute, except creativeView, which
	 * addTrackingEventFromXML rewrites into one of the colon-suffixed keys. Both midpoint and
	 * secondQuartile map to TimerSecondQuartile.
	 */
	protected Map<String, VVTrackingType> TRACKING_EVENTS 	= new HashMap<String, VVTrackingType>();
    
    public VVEventHandler() {
        this.TRACKING_EVENTS.put("mute", VVTrackingType.LinearClickMute);
        this.TRACKING_EVENTS.put("unmute", VVTrackingType.LinearClickUnmute);
        this.TRACKING_EVENTS.put("pause", VVTrackingType.LinearClickPause);
        this.TRACKING_EVENTS.put("rewind", VVTrackingType.LinearClickRewind);
        this.TRACKING_EVENTS.put("resume", VVTrackingType.LinearClickResume);
        this.TRACKING_EVENTS.put("fullscreen", VVTrackingType.LinearClickFullscreen);
        this.TRACKING_EVENTS.put("exitfullscreen", VVTrackingType.LinearClickExitFullScreen);
        this.TRACKING_EVENTS.put("expand", VVTrackingType.LinearClickExpand);
        this.TRACKING_EVENTS.put("collapse", VVTrackingType.LinearClickCollapse);
        this.TRACKING_EVENTS.put("acceptInvitationLinear", VVTrackingType.LinearClickAcceptInvitation);
        this.TRACKING_EVENTS.put("closeLinear", VVTrackingType.LinearClickClose);
        this.TRACKING_EVENTS.put("skip", VVTrackingType.LinearClickSkip);
        this.TRACKING_EVENTS.put("ClickThrough", VVTrackingType.LinearClickThrough);
        this.TRACKING_EVENTS.put("ClickTracking", VVTrackingType.LinearClickTracking);
        this.TRACKING_EVENTS.put("CustomClick", VVTrackingType.LinearCustomClick);
        
        this.TRACKING_EVENTS.put("CompanionClickThrough", VVTrackingType.CompanionClickThrough);
        this.TRACKING_EVENTS.put("CompanionClickTracking", VVTrackingType.CompanionClickTracking);
        
        this.TRACKING_EVENTS.put("acceptInvitation", VVTrackingType.NonLinearClickAcceptInvitation);
        this.TRACKING_EVENTS.put("close", VVTrackingType.NonLinearClickClose);
        this.TRACKING_EVENTS.put("NonLinearClickThrough", VVTrackingType.NonLinearClickThrough);
        this.TRACKING_EVENTS.put("NonLinearClickTracking", VVTrackingType.NonLinearClickTracking);
        
        this.TRACKING_EVENTS.put("IconClickThrough", VVTrackingType.IconClickThrough);
        this.TRACKING_EVENTS.put("IconClickTracking", VVTrackingType.IconClickTracking);
        
        this.TRACKING_EVENTS.put("creativeView:linear", VVTrackingType.LinearCreativeView);
        this.TRACKING_EVENTS.put("creativeView:companion", VVTrackingType.CompanionCreativeView);
        this.TRACKING_EVENTS.put("creativeView:nonlinear", VVTrackingType.NonLinearCreativeView);
        this.TRACKING_EVENTS.put("creativeView:icon", VVTrackingType.IconCreativeView);
        this.TRACKING_EVENTS.put("creativeView:content", VVTrackingType.ContentCreativeView);

        this.TRACKING_EVENTS.put("start", VVTrackingType.TimerStart);
        this.TRACKING_EVENTS.put("firstQuartile", VVTrackingType.TimerFirstQuartile);
        this.TRACKING_EVENTS.put("secondQuartile", VVTrackingType.TimerSecondQuartile);
        this.TRACKING_EVENTS.put("midpoint", VVTrackingType.TimerSecondQuartile);
        this.TRACKING_EVENTS.put("thirdQuartile", VVTrackingType.TimerThirdQuartile);
        this.TRACKING_EVENTS.put("complete", VVTrackingType.TimerComplete);
        this.TRACKING_EVENTS.put("progress", VVTrackingType.TimerProgress);
    }
    
    /**
     * The error handler is built first because the timer and click handlers are each passed it.
     * Null parents give unlinked handlers; VVErrorHandler.initWithParentHandler(null) makes a root
     * that caches errors.
     */
    private static VVEventHandler initWithParentHandler(VVErrorHandler errorHandler, VVClickHandler clickHandler, VVTimerHandler timerHandler)  {
    	VVEventHandler eventHandler = new VVEventHandler();
        eventHandler.errorHandler = VVErrorHandler.initWithParentHandler(errorHandler);
        eventHandler.timerHandler = VVTimerHandler.initWithParentHandler(timerHandler, eventHandler.errorHandler);
        eventHandler.clickHandler = VVClickHandler.initWithParentHandler(clickHandler, eventHandler.errorHandler);
        return eventHandler;
    }
    
    /**
     * A standalone handler: none of the three sub-handlers has a parent.
     */
    public static VVEventHandler handler() {
        return VVEventHandler.initWithParentHandler(null, null, null);
    }
    
    public static VVEventHandler handlerWithParentErrorHandler(VVErrorHandler handler) {
        // Only errors are chained to the parent; the click and timer handlers start without
        // parents.
        return VVEventHandler.initWithParentHandler(handler, null, null);
    }

    public static VVEventHandler handlerWithParentHandler(VVEventHandler handler) {
      // The given handler must be non-null, since its fields are read here. The new sub-handlers
      // become children of the given one's, so errors reported here also reach the parent's error
      // URLs.
      return VVEventHandler.initWithParentHandler(handler.errorHandler, handler.clickHandler, handler.timerHandler);
    }
    
    /**
     * Uses plain constructors, so none of the three is linked to a parent and the error handler is
     * a root of its own.
     */
    public static VVEventHandler freshHandler() {
      VVEventHandler eventHandler = new VVEventHandler();
	  eventHandler.errorHandler = new VVErrorHandler();
	  eventHandler.timerHandler = new VVTimerHandler();
	  eventHandler.clickHandler = new VVClickHandler();
	  return eventHandler;
    }
    
    public boolean addErrorHandlerFromXML(Element element) {
    	if (this.errorHandler != null)
    		return this.errorHandler.addHandlerFromXML(element);
    	return false;
    }
    
    /**
     * The error handler also passes the report on to every parent error handler above it.
     */
    public void reportType(int type, float offset, String uriString) {
    	if (this.errorHandler != null)
    		this.errorHandler.reportType(type, offset, uriString);
    }
    
    public void clickConnectionFailedForEvent(VVTrackingType event, String clickID, String urlString) {
    	if (this.errorHandler != null)
    		this.errorHandler.clickConnectionFailedForEvent(event, clickID, urlString);
    }

    /**
     * On a root error handler, as made by handler() or freshHandler(), this ends caching in every
     * descendant too; on a child it ends only that child's cache.
     */
    public void stopCachingErrors() {
      	if (this.errorHandler != null)
      		this.errorHandler.stopCachingError();
    }
    
    /**
     * Returns the click handler's throughDelegate field, or null without a click handler.
     */
    public VVClickThroughDelegate clickThroughDelegate() {
      if (clickHandler != null)
        return clickHandler.throughDelegate;
      return null;
    }
    
    public void setClickThroughDelegate(VVClickThroughDelegate clickThroughDelegate) {
      if (clickHandler != null)
        clickHandler.throughDelegate = clickThroughDelegate;
    }
    
    public boolean addClickEvent(VVTrackingType event, String urlString) {
    	if (this.clickHandler != null)
    		return this.clickHandler.addEvent(event, urlString);
    	return false;
    }
    
    public boolean addClickEventWithClickID(VVTrackingType event, String clickId, String urlString) {
    	if (this.clickHandler != null)
    		return this.clickHandler.addEventWithClickID(event, clickId, urlString);
    	return false;
    }
    
    public boolean addClickEventFromXML(VVTrackingType event, Element element) {
    	if (this.clickHandler != null)
    		return this.clickHandler.addEventFromXML(event, element);
    	return false;
    }
    
    public void reportEvent(VVTrackingType event) {
    	if (this.clickHandler != null)
    		this.clickHandler.reportEvent(event);
    }    
    
    public void startTimer() {
    	if (this.timerHandler != null)
    		this.timerHandler.start();
    }
    
    public void stopTimer() {
    	if (this.timerHandler != null)
    		this.timerHandler.stop();
    }
    
    public void jumpTimerToTime(float time) {
    	if (this.timerHandler != null)
    		this.timerHandler.jumpToTime(time);
    }
    
    public void setPlayer(VVBasicPlayer player) {
    	// Same as an offset of 0.
    	this.setPlayer(player, 0);
    }
    
    /**
     * The offset reaches only the timer handler; the click handler gets just the player.
     */
    public void setPlayer(VVBasicPlayer player, float offset) {
      if (this.timerHandler != null)
        timerHandler.setPlayer(player, offset);
      if (this.clickHandler != null)
        clickHandler.setPlayer(player);
    }
    
    public boolean addTimerForEvent(VVTrackingType event, String uriString) {
    	if (this.timerHandler != null)
    		return this.timerHandler.addTimerForEvent(event, uriString);
    	return false;
    }
    
    public boolean addTimerForProgressString(String progressString, String uriString) {
      if (this.timerHandler != null)
        return this.timerHandler.addTimerForProgressString(progressString, uriString);
      return false;
    }
    
    /**
     * Routing depends on VVTrackingType.appliesToTimers. A timer event still goes to the click
     * handler when there is no timer handler but there is a click handler.
     */
    public boolean addTrackingEvent(VVTrackingType event, String urlString) {
    	if (event.appliesToTimers() && this.timerHandler != null)
    		return this.timerHandler.addTimerForEvent(event, urlString);
    	else if (event != null && this.clickHandler != null)
    		return this.clickHandler.addEvent(event, urlString);
    	return false;
    }
    
    /**
     * Example: event="CreativeView" with supportedCreativeType Linear becomes the key
     * creativeView:linear, which gives LinearCreativeView, and addTrackingEvent then routes it. A
     * progress element instead sends its offset attribute text to addTimerForProgressString.
     * Unknown event names give a null lookup and return false.
     */
    public boolean addTrackingEventFromXML(int supportedCreativeType, Element element) {
      // DOM getAttribute gives an empty string when the attribute is absent, and that key matches
      // no entry.
      String event_key = element.getAttribute("event");
      
      // creativeView is qualified by the type of creative it belongs to
      if (event_key.equalsIgnoreCase("creativeview")) {
        // Any other supportedCreativeType leaves the key as written, and that key then finds no
        // entry in the map.
        switch (supportedCreativeType) {
          case VVCreativeType.Content:
            event_key = "creativeView:content";
            break;
          case VVCreativeType.Linear:
            event_key = "creativeView:linear";
            break;
          case VVCreativeType.NonLinear:
            event_key = "creativeView:nonlinear";
            break;
          case VVCreativeType.Companion:
            event_key = "creativeView:companion";
            break;
          default:
            break;
        }
      }
      
      if (event_key != null) {
        VVTrackingType event = TRACKING_EVENTS.get(event_key);
        // The element's text content is the tracking URL.
        String urlString = XMLParser.getValue(element);
        if (event == VVTrackingType.TimerProgress) {
          if (urlString != "") {
            // The offset attribute text is passed as written, with no checks here.
            return this.addTimerForProgressString(element.getAttribute("offset"), urlString);
          }
        } else {
          if ((event != null) && (urlString != "")) {
            return this.addTrackingEvent(event, urlString);
          }
        }
      }
      return false;
    }
    
    /**
     * Every child is added, even after a failure; the result tells whether all were. The method
     * returns true when there are no element children.
     */
    public boolean addTrackingEventsFromXML(int supportedCreativeType, Element element) {
      boolean success = true;
      NodeList children = element.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        // Whitespace text, comments and other non-element children are skipped and do not affect
        // the result.
        if (children.item(i).getNodeType() == Element.ELEMENT_NODE) {
          // success sits to the right of && so the add call runs even after an earlier failure;
          // with it on the left, short-circuiting would skip the remaining children.
          success = this.addTrackingEventFromXML(supportedCreativeType, (Element)children.item(i)) && success;
        }
      }
      return success;
    }
}
