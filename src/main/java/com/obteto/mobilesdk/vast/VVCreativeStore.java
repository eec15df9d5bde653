/*
 * A source of creatives: the next one in play order, or a fallback one.
 */
package com.obteto.mobilesdk.vast;

public interface VVCreativeStore 
{
	public abstract VVCreative getNextCreative();
	public abstract VVCreative fallbackCreative();
}
