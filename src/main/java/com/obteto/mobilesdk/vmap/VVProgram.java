/*
 * Parses a program entry into its VMAP URI, content URI and display fields. Returns null when
 * either URI is empty or parsing throws, so a returned program has both URIs set.
 */
package com.obteto.mobilesdk.vmap;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;

import java.util.List;

import org.w3c.dom.Element;

public class VVProgram {
  private String vmapUri;
  private String contentUri;
  private String thumbnailUri;
  private String title;
  private String description;
  private int views;

  public static VVProgram initFromXML(Element mainBranch) {
    VVProgram program = new VVProgram();
    try {
      List<VVNode> nodes = XMLParser.getChildNodes(mainBranch);
      for (VVNode prop : nodes) {
        if (prop.getLocalName().equalsIgnoreCase("VolarVMAP-uri")) {
          // Until both URIs are set, a repeated tag overwrites the earlier value; after that,
          // later VolarVMAP-uri and Content-uri tags are ignored.
          if (program.vmapUri == null || program.contentUri == null)
            program.vmapUri = prop.getValue();
        } else if (prop.getLocalName().equalsIgnoreCase("Content-uri")) {
          if (program.vmapUri == null || program.contentUri == null)
            program.contentUri = prop.getValue();
        } else if (prop.getLocalName().equalsIgnoreCase("Thumbnail")) {
          program.thumbnailUri = prop.getValue();
        } else if (prop.getLocalName().equalsIgnoreCase("Title")) {
          program.title = prop.getValue();
        } else if (prop.getLocalName().equalsIgnoreCase("Description")) {
          program.description = prop.getValue();
        } else if (prop.getLocalName().equalsIgnoreCase("Views")) {
          try {
            // A non-numeric Views value leaves views at 0.
            program.views = Integer.parseInt(prop.getValue());
          } catch (Exception e) {

          }
        } else {
          // Unknown tags are logged and skipped.
          Log.e("Unexpected tag in Program: " + prop.getLocalName());
        }
      }
      if (VVUtils.isEmpty(program.vmapUri) || VVUtils.isEmpty(program.contentUri))
        return null;
    } catch (Exception e) {
      Log.e("Could not parse Program");
      e.printStackTrace();
      return null;
    }

    return program;
  }

  public String getVmapUri() {
    return vmapUri;
  }

  public String getContentUri() {
    return contentUri;
  }

  public String getThumbnailUri() {
    return thumbnailUri;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public int getViews() {
    return views;
  }
}
