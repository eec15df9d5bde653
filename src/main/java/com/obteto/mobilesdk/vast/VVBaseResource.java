/*
 * Holds a resource's event handler, URI, duration and integer type in protected fields that
 * subclasses set, exposing them through read-only getters.
 */
package com.obteto.mobilesdk.vast;

/**
 * Simple resource controller 
 *
 */
public class VVBaseResource {
	public VVEventHandler eventHandler() { return _eventHandler; };
	public String uri() { return _uri; }
	public int resourceType() { return _resourceType; }
	public float duration() { return _duration; }
	
	protected VVEventHandler _eventHandler;
	protected String _uri;
	protected float _duration;
	protected int _resourceType;
}
