/*
 * Fans error reports out to VVErrorSprite URLs and up a chain of parent handlers. Each report is
 * also cached, so sprites added later still receive it. A child made by initWithParentHandler
 * forwards every report to its parent, so one report reaches the sprites at every level and is
 * cached at each level that is still caching. All handlers below one root share the root's single
 * childErrorHandlers list, which lets stopCachingError on the root end caching across the whole
 * tree.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.vmap.VVTrackingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class VVErrorHandler {
	private List<VVErrorSprite> members;
	private VVErrorHandler parentErrorHandler;
	private List<Map<String, Object>> errorCache;
	private List<VVErrorHandler> childErrorHandlers;
	
	public VVErrorHandler() {
		this.members = new ArrayList<VVErrorSprite>();
		this.errorCache = new ArrayList<Map<String, Object>>();
		this.childErrorHandlers = new ArrayList<VVErrorHandler>();
	}

	public static VVErrorHandler initWithParentHandler(VVErrorHandler handler) {
		VVErrorHandler errorHandler = new VVErrorHandler();
        errorHandler.parentErrorHandler = handler;
        
        if (errorHandler.parentErrorHandler != null) {
            // The list object itself is shared, not copied, so grandchildren also land in the
            // root's list.
            errorHandler.childErrorHandlers = errorHandler.parentErrorHandler.childErrorHandlers;
            errorHandler.childErrorHandlers.add(errorHandler);
        }
        
        return errorHandler;
	}
	
	public void stopCachingError() {
		this.errorCache.clear();
		this.errorCache = null;
		// Only a root walks the shared list; a child has a parent and just drops its own cache.
		if (this.parentErrorHandler == null) {
			for (VVErrorHandler errorHandler : this.childErrorHandlers)
				errorHandler.stopCachingError();
			this.childErrorHandlers.clear();
			this.childErrorHandlers = null;
		}
	}
	
	public void addHandler(VVErrorSprite handler) {
		this.members.add(handler);
		if (this.errorCache != null) {
			// replay errors reported before this handler was added
			for (Map<String, Object> error : this.errorCache) {
				handler.reportType((Integer)error.get("type"), (Float)error.get("offset"), (String)error.get("uriString"));
			}
		}
	}
	
	/**
	 * The errorFromXML shown never returns null, so this returns true.
	 */
	public boolean addHandlerFromXML(Element element) {
		VVErrorSprite error = VVErrorSprite.errorFromXML(element);
		if (error != null) {
			this.addHandler(error);
			return true;
		}
		
		return false;
	}
	
	public void reportType(int type, float offset, String uriString) {
		for (VVErrorSprite handler : this.members) {
			handler.reportType(type, offset, uriString);
		}
		
		if (this.parentErrorHandler != null) {
			this.parentErrorHandler.reportType(type, offset, uriString);
		}
		
		if (this.errorCache != null) {
			Map<String, Object> error = new HashMap<String, Object>();
			error.put("type", type);
			error.put("offset", offset);
			error.put("uriString", uriString);
			this.errorCache.add(error);
		}
	}
	
	public void clickConnectionFailedForEvent(VVTrackingType event, String clickID, String urlString) {
		this.reportType(VVErrorType.UndefinedError, 0f, urlString);
	}
}
