package com.obteto.mobilesdk.util;

import org.w3c.dom.Element;

/**
 * An element child as XMLParser hands it out: the element itself plus its trimmed text.
 */
public interface VVNode extends Element {
    /**
     * @return the trimmed text of the element (CDATA included), "" when there is none
     */
    String getValue();
}
