/*
 * Wraps a VVVastLinear as a VVBaseResource, answering every query by reading the wrapped object,
 * so it holds no media data of its own. Instances must come from linearFromVastLinear. One made
 * with new VVLinear() has no wrapped resource, and every accessor would throw
 * NullPointerException.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

public class VVLinear extends VVBaseResource {
	private VVVastLinear vastResource;
	
	public static VVLinear linearFromVastLinear(VVVastLinear vastRes) {
		VVLinear linear = new VVLinear();
        linear.vastResource = vastRes;
		return linear;
	}
	
	public int skipOffset() {
		return this.vastResource.skipOffset();
	}
	
	public int icons() {
		// The count is read through the wrapped resource's icon handler.
		return this.vastResource.iconHandler().icons();
	}
	
	@Override
	public VVEventHandler eventHandler() {
		return this.vastResource.eventHandler();
	}
	
	@Override
	public float duration() {
		return this.vastResource.duration();
	}
	
	public boolean stream() {
		return this.vastResource.stream();
	}
	
	public Point size() {
		// A new Point is built on each call from the resource's width and height, so changing it
		// does not affect the resource.
		return new Point(this.vastResource.width(), this.vastResource.height());
	}
	
	public int codec() {
		return this.vastResource.codec();
	}
	
	public int bitrate() {
		return this.vastResource.bitrate();
	}
	
	public int minBitrate() {
		return this.vastResource.minBitrate();
	}
	
	public int maxBitrate() {
		return this.vastResource.maxBitrate();
	}
	
	public boolean scalable() {
		return this.vastResource.scalable();
	}
	
	public boolean maintainAspectRatio() {
		return this.vastResource.maintainAspectRatio();
	}
	
	@Override
	public String uri() {
		return this.vastResource.resourceUri();
	}
	
	@Override
	public int resourceType() {
		return this.vastResource.resourceType();
	}
	
	public String resourceID() {
		return this.vastResource.resourceID();
	}
	
	public String creativeID() {
		return this.vastResource.creativeID();
	}
	
	public String resourceApiFramework() {
		return this.vastResource.resourceApiFramework();
	}
	
	public String creativeApiFramework() {
		return this.vastResource.creativeApiFramework();
	}
	
	public String creativeAdID() {
		return this.vastResource.creativeAdID();
	}
	
	public int creativeSequence() {
		return this.vastResource.creativeSequence();
	}
}
