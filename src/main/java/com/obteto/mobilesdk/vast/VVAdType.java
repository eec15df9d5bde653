/*
 * Distinguishes the two kinds of VAST ad content: wrapper and inline.
 */
package com.obteto.mobilesdk.vast;

public enum VVAdType {
	Wrapper,
	InLine,
}
