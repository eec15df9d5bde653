/*
 * Parent of a linear media file, which supplies duration and icons.
 */
package com.obteto.mobilesdk.vast;

public interface VVVastLinearParent extends VVCreativeParent {

	public float duration(); 

	public VVIconHandler iconHandler();
}
