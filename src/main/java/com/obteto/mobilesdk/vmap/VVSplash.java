/*
 * Parses a splash element into a placement mask, a size, a suggested maximum duration and the URI
 * held in its text. Returns null when the text is empty or parsing throws.
 */
package com.obteto.mobilesdk.vmap;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;

import org.w3c.dom.Element;

public class VVSplash {
  private String uri = "";
  private int placement = 0;
  private int size;
  private float suggestedMaxDuration;

  public static VVSplash initFromXML(Element sBranch) {
    VVSplash splash = new VVSplash();
    try {
      String propString;
      propString = sBranch.getAttribute("placement");
      // An empty placement selects all three placements, which is 7; otherwise matching is by
      // substring, so start,end gives Start | End, which is 5, and a value naming none of them
      // gives 0.
      if (!VVUtils.isEmpty(propString)) {
        if (propString.contains("start")) {
          splash.placement |= VVSplashPlacement.Start;
        }
        if (propString.contains("mid")) {
          splash.placement |= VVSplashPlacement.Mid;
        }
        if (propString.contains("end")) {
          splash.placement |= VVSplashPlacement.End;
        }
      } else
        splash.placement = VVSplashPlacement.Start | VVSplashPlacement.Mid | VVSplashPlacement.End;

      propString = sBranch.getAttribute("size");
      if (!VVUtils.isEmpty(propString)) {
        try {
          // A non-integer size leaves 0.
          splash.size = Integer.parseInt(propString);
        } catch (Exception e) {
        }
      }

      propString = sBranch.getAttribute("suggestedMaxDuration");
      if (!VVUtils.isEmpty(propString))
        splash.suggestedMaxDuration = VVUtils.intervalFromString(propString);

      splash.uri = XMLParser.getValue(sBranch);
      if (!VVUtils.isEmpty(splash.uri))
        return splash;
      else
        return null;
    } catch (Exception e) {
      Log.e("Could not parse Splash");
      e.printStackTrace();
    }
    return null;
  }

  public String getUri() {
    return uri;
  }

  public int getPlacement() {
    return placement;
  }

  public int getSize() {
    return size;
  }

  public float getSuggestedMaxDuration() {
    return suggestedMaxDuration;
  }
}
