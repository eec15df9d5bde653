/*
 * Builds a wrapper from a VAST Wrapper element and passes requests for creatives to the VAST
 * document named by its VASTAdTagURI. wrapperFromXML links the new wrapper's event handler under
 * the parent VAST's handler. initFromXML then reads three yes/no attributes and walks the child
 * elements, reporting an error and failing on a repeated single element or a rejected value. The
 * factory returns null on any such failure, so callers get either a fully parsed wrapper or
 * nothing. getNextCreative and fallbackCreative forward to the loaded child VAST and return null
 * when there is none.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVTrackingType;

import java.util.List;

import org.w3c.dom.Element;

public class VVWrapper implements VVCreativeParent, VVCreativeStore {
  private VVVast _vastParent;

  private VVEventHandler _eventHandler;

  /**
   * Set from the last Creatives element seen, and left null if the wrapper has none.
   */
  public VVCreativeHandler creativeHandler;

  private String adSystem;

  // How often each element has been seen
  private int ecAdSystem = 0;
  private int ecVastAdTagUri = 0;
  private int ecError = 0;
  private int ecImpression = 0;
  private int ecExtension = 0;

  /**
   * Private, so instances come only from wrapperFromXML, which sets the parent and handler before
   * any parsing starts.
   */
  private VVWrapper() {
    super();
  }

  public static VVWrapper wrapperFromXML(Element xmlRoot, VVVast vast) {
    VVWrapper wrapper = new VVWrapper();
    wrapper._vastParent = vast;
    // The handler must exist before initFromXML runs, because parsing reports errors and registers
    // error and impression URLs through it.
    wrapper._eventHandler = VVEventHandler.handlerWithParentHandler(wrapper._vastParent
        .eventHandler());
    if (!wrapper.initFromXML(xmlRoot))
      return null;
    return wrapper;
  }

  private boolean initFromXML(Element xmlRoot) {
    try {
      String followWrappers = xmlRoot.getAttribute("followAdditionalWrappers");
      // Only false or no, in any case, turns a flag off; an absent attribute reads as empty and
      // keeps the default true, since field initialisers run in the constructor before this
      // method.
      if (followWrappers.equalsIgnoreCase("false") || followWrappers.equalsIgnoreCase("no"))
        followAdditionalWrappers = false;
      followWrappers = xmlRoot.getAttribute("allowMultipleAds");
      if (followWrappers.equalsIgnoreCase("false") || followWrappers.equalsIgnoreCase("no"))
        allowMultipleAds = false;
      followWrappers = xmlRoot.getAttribute("fallbackOnNoAd");
      if (followWrappers.equalsIgnoreCase("false") || followWrappers.equalsIgnoreCase("no"))
        fallBackOnNoAd = false;

      List<VVNode> nodes = XMLParser.getChildNodes(xmlRoot);

      for (VVNode node : nodes) {
        String contentString;
        if (node.getLocalName().equalsIgnoreCase("AdSystem")) { // AdSystem
          if (ecAdSystem != 0) {
            _eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, _vastParent.uriString);
            return false;
          }
          adSystem = node.getValue();
          // An AdSystem value shorter than three characters is rejected as a schema error.
          if (adSystem.length() < 3) {
            _eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, _vastParent.uriString);
            return false;
          }
          ecAdSystem++;
        } else if (node.getLocalName().equalsIgnoreCase("VASTAdTagURI")) { // VastAdTagURI
          if (ecVastAdTagUri != 0) {
            _eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, _vastParent.uriString);
            return false;
          }
          contentString = node.getValue();
          // A URI of five characters or fewer is not loaded, so childVast stays null and the check
          // below fails the wrapper; the child is created with this wrapper while the sibling
          // elements after this tag are still unread.
          if (contentString.length() > 5)
            childVast = VVVast.vastFromURIWithWrapper(contentString, this);

          if (childVast == null) {
            _eventHandler.reportType(VVErrorType.WrapperGeneralError, 0, contentString);
            return false;
          }
          ecVastAdTagUri++;
        } else if (node.getLocalName().equalsIgnoreCase("Error")) { // Error
          if (ecError > 0) {
            _eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, _vastParent.uriString);
            return false;
          }
          // The handler decides whether the Error content is usable; a rejection fails the whole
          // wrapper.
          if (_eventHandler.addErrorHandlerFromXML(node))
            ecError++;
          else {
            _eventHandler.reportType(VVErrorType.WrapperGeneralError, 0, _vastParent.uriString);
            return false;
          }
        } else if (node.getLocalName().equalsIgnoreCase("Impression")) { // Impression
          contentString = node.getValue();
          // Impression may repeat; each URL longer than five characters is registered as a timer
          // on TimerStart, and a single rejected URL fails the whole wrapper.
          if (contentString.length() > 5
              && _eventHandler.addTimerForEvent(VVTrackingType.TimerStart, contentString))
            ecImpression++;
          else {
            _eventHandler.reportType(VVErrorType.WrapperGeneralError, 0, _vastParent.uriString);
            return false;
          }
        } else if (node.getLocalName().equalsIgnoreCase("Creatives")) {
          // A later Creatives element replaces the handler built from an earlier one.
          creativeHandler = VVCreativeHandler.initFromXML(node, this);
        } else if (node.getLocalName().equalsIgnoreCase("Extensions")) { // Extensions
          if (ecExtension > 0) {
            _eventHandler.reportType(VVErrorType.VastInvalidSchema, 0, _vastParent.uriString);
            return false;
          }
          // Extension contents are not read; the count is kept only to reject a second block.
          ecExtension++;
        } else {
          // Unknown tags are logged and skipped rather than failing the parse.
          Log.e("Unexpected tag in Wrapper: " + node.getLocalName());
        }
      }
    } catch (Exception e) {
      // Any exception thrown during parsing is logged and makes the factory return null.
      Log.e("Could not parse Wrapper");
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private boolean followAdditionalWrappers = true;

  private boolean allowMultipleAds = true;

  private boolean fallBackOnNoAd = true;

  private VVVast childVast;

  public boolean followsAdditionalWrappers() {
    return followAdditionalWrappers;
  }

  public boolean allowsMultipleAds() {
    return allowMultipleAds;
  }

  public boolean fallsBackOnNoAd() {
    return fallBackOnNoAd;
  }

  public VVVast vastParent() {
    return _vastParent;
  }

  public VVEventHandler eventHandler() {
    return _eventHandler;
  }

  public VVCreative getNextCreative() {
    if (childVast != null)
      return childVast.getNextCreative();
    return null;
  }

  public VVCreative fallbackCreative() {
    if (childVast != null)
      return childVast.fallbackCreative();
    return null;
  }
}
