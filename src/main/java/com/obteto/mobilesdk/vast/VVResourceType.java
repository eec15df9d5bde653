/*
 * Integer codes for resource kinds: images 1 to 4, markup 5 to 7, scripts 8 to 9, video 10 to 14.
 */
package com.obteto.mobilesdk.vast;

// Constants defining resource types available
public final class VVResourceType { 
	public static final int Image = 1, Gif = 2, Jpeg = 3, Png = 4,
							HTML = 5, IFrame = 6, XHTML_XML = 7,
							Script = 8, JavaScript = 9,
							Video = 10, MP4 = 11, M4V = 12, M3U8 = 13, FLV = 14; 
}
