/*
 * Wraps a parsed VAST NonLinear resource and forwards each accessor to it, adding only Point
 * packing of the sizes and a duration drawn from the minimum suggested duration.
 */
package com.obteto.mobilesdk.vast;

import android.graphics.Point;

public class VVNonLinear extends VVBaseResource {

    private VVVastNonLinear vastResource;

    /**
     * Holds the given resource by reference, so later changes to it show through every accessor.
     */
    public static VVNonLinear nonLinearFromVastNonLinear(VVVastNonLinear vnl) {
        VVNonLinear creative = new VVNonLinear();
        creative.vastResource = vnl;
        return creative;
    }

    /**
     * Tracking for this creative goes through the resource's event handler rather than one owned
     * by the wrapper.
     */
    @Override
    public VVEventHandler eventHandler() {
        return this.vastResource.eventHandler();
    }

    /**
     * Builds a new Point on each call, so a caller altering the returned Point leaves the resource
     * untouched.
     */
    public Point size() {
        return new Point(this.vastResource.width(), this.vastResource.height());
    }
    
    public Point expandedSize() {
        return new Point(this.vastResource.expandedWidth(), this.vastResource.expandedHeight());
    }

    public boolean scalable() {
        return this.vastResource.scalable();
    }


    public boolean maintainAspectRatio() {
        return this.vastResource.maintainAspectRatio();
    }
    

    public float minSuggestedDuration() {
        return this.vastResource.minSuggestedDuration();
    }

    @Override
    public String uri() {
        return this.vastResource.resourceUri();
    }

    @Override
    public int resourceType() {
        return this.vastResource.resourceType();
    }

    public String creativeID() {
        return this.vastResource.creativeID();
    }

    public String resourceID() {
        return this.vastResource.resourceID();
    }


    public String creativeAdID() {
        return this.vastResource.creativeAdID();
    }

    public String resourceApiFramework() {
        return this.vastResource.resourceApiFramework();
    }


    public String creativeApiFramework() {
        return this.vastResource.creativeApiFramework();
    }


    public int creativeSequence() {
        return this.vastResource.creativeSequence();
    }

    @Override
    public float duration() {
        // convenience layer around minSuggestedDuration
        return this.vastResource.minSuggestedDuration();
    }

}
