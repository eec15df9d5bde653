package com.obteto.mobilesdk.vast;

import android.graphics.Point;

/**
 * Wrapper to display the companion ad
 */
public class VVCompanion extends VVBaseResource {
	/**
	 * Every accessor reads through to this resource; if the factory is given null, each call
	 * throws.
	 */
	private VVVastCompanion vastResource;
	
	public static VVCompanion companionFromVastLinear(VVVastCompanion vc) {
		VVCompanion companion = new VVCompanion();
		companion.vastResource = vc;
		return companion;
	}
	
	public String requiredCompanion() {
		return vastResource.requiredCompanions();
	}
	
	public int availableCompanions() {
		return vastResource.availableCompanions;
	}
	
	/**
	 * Returns the width and height of the content
	 * 
	 * @return	Size of the companion ad in a pre-defined data structure
	 */
	public Point size() {
		return new Point(vastResource.width(), vastResource.height());
	}
	
	/**
	 * @return	event handler of the underlying companion resource
	 */
	public VVEventHandler eventHandler() {
		return vastResource.eventHandler();
	}
	
	/**
	 * @return	ad slot id of the companion
	 */
	public String adSlotID() {
		return vastResource.adSlotID();
	}
	
	/**
	 * @return	included alt text
	 */
	public String altText() {
		return vastResource.altText();
	}
	
	public String uri() {
		return vastResource.resourceUri();
	}
	
	public int resourceType() {
		return vastResource.resourceType();
	}
	
	/**
	 * @return 	always 0, companions have no duration
	 */
	public float duration() {
		// Overrides the inherited _duration field, which is never used for companions.
		return 0.0f;
	}
	
	/**
	 * @return	id attribute for resource
	 */
	public String resourceID() {
		return vastResource.resourceID();
	}
	
	/**
	 * @return	id attribute for creative
	 */
	public String creativeID() {
		return vastResource.creativeID();
	}
	
	public String resourceApiFramework() {
		return vastResource.resourceApiFramework();
	}
	
	public String creativeApiFramework() {
		return vastResource.creativeApiFramework();
	}
	
	public String creativeAdID() {
		return vastResource.creativeAdID();
	}
	
	public int creativeSequence() {
		return vastResource.creativeSequence();
	}
	
}
