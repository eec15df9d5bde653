/*
 * Gives creative parsers the event handler for error reports and the VAST document they belong to.
 */
package com.obteto.mobilesdk.vast;

public interface VVCreativeParent {
	abstract public VVEventHandler eventHandler();
	abstract public VVVast vastParent(); 
}
