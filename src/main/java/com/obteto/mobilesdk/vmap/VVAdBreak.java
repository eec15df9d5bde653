/*
 * Represents one VMAP ad break: its type mask, its content offset, its tracking handler and the
 * source of its VAST ad. initFromXML reads the break's attributes first and then its AdSource,
 * TrackingEvents and Extensions children. parseExtensions may add weighted alternative sources and
 * a default duration for a preroll. freshVast, through fetchVast, picks a source and loads mVast,
 * preferring inline VASTAdData when it is present. Breaks sort by contentOffset, so
 * setContentDuration has to be called before sorting when offsets are negative.
 */
package com.obteto.mobilesdk.vmap;

import android.os.AsyncTask;

import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vast.VVVast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

public class VVAdBreak implements Comparable<VVAdBreak> {

  private Element adBreakNode;
  private Element vastNode;

  private String breakID;
  private String adSourceID;
  private String adTagUri = "";
  private boolean followRedirects;
  private boolean allowMultipleAds;
  private float prerollInterval;
  private float skip;
  private float repeatAfter;
  private float breakDuration;
  private int prerollCount;

  private float contentDuration;
  /**
   * Bit mask built from VVCreativeType flags and tested by isLinear, isNonLinear and isDisplay.
   */
  private int breakType;

  private boolean poolSource;
  private boolean played;
  private boolean preRoll;

  private VVVast mVast;

  private VVAdBreakEventHandler eventHandler;

  /**
   * Weighted alternative sources from the extension; after parseExtensions, each weight holds a
   * cumulative fraction, with the last close to 1.
   */
  private List<AdSource> multipleVasts = new ArrayList<AdSource>();
  /**
   * Sum of the raw weights, used once to normalise them.
   */
  private float totalWeight = 0;

  /**
   * Returns null if any exception is thrown while reading the element; unknown child tags are only
   * logged.
   */
  public static VVAdBreak initFromXML(Element adBreakNode) {
    VVAdBreak adBreak = new VVAdBreak();
    adBreak.played = false;
    try {
      adBreak.adBreakNode = adBreakNode;

      String breakType = adBreakNode.getAttribute("breaktype");
      if (breakType == "")
        breakType = "linear";
      // "nonlinear" also contains "linear", so it is taken out before looking for "linear".
      if (breakType.replace("nonlinear", "").contains("linear"))
        adBreak.breakType = VVCreativeType.Linear;
      // For example, nonlinear,display leaves ,display after the removal, so Linear is not set and
      // the mask becomes NonLinear | Companion, which is 6.
      if (breakType.contains("nonlinear"))
        adBreak.breakType |= VVCreativeType.NonLinear;
      if (breakType.contains("display"))
        adBreak.breakType |= VVCreativeType.Companion;

      String timeOffset = adBreakNode.getAttribute("timeOffset");
      // A value of start, or one that parses to an interval of 0, marks the break as a preroll;
      // parseExtensions reads this flag to give such a break a default duration.
      if (timeOffset != "")
        adBreak.preRoll =
            timeOffset.equalsIgnoreCase("start") || VVUtils.intervalFromString(timeOffset) == 0;

      adBreak.breakID = adBreakNode.getAttribute("breakId");
      adBreak.repeatAfter = VVUtils.intervalFromString(adBreakNode.getAttribute("repeatAfter"));

      List<VVNode> nodes = XMLParser.getChildNodes(adBreakNode);
      for (VVNode node : nodes) {
        if (node.getLocalName().equalsIgnoreCase("AdSource")) {
          // With several AdSource elements, the attributes of the last one win.
          adBreak.adSourceID = node.getAttribute("id");
          adBreak.allowMultipleAds = VVUtils.toBoolean(node.getAttribute("allowMultipleAds"));
          adBreak.followRedirects = VVUtils.toBoolean(node.getAttribute("followRedirects"));

          List<VVNode> sourceNodes = XMLParser.getChildNodes(node);
          for (VVNode sourceNode : sourceNodes) {
            if (sourceNode.getLocalName().equalsIgnoreCase("VASTAdData")) {
              // The VAST element inside VASTAdData is parsed here and again in fetchVast.
              for (VVNode vast : XMLParser.getChildNodes(sourceNode))
                adBreak.vastNode = vast;
              // Only the last child element of VASTAdData is kept as vastNode and parsed.
              adBreak.mVast = VVVast.vastFromXMLWithAdBreak(adBreak.vastNode, adBreak);
            } else if (sourceNode.getLocalName().equalsIgnoreCase("AdTagURI")) {
              String templateType = sourceNode.getAttribute("templateType");
              if (VVUtils.isEmpty(templateType))
                templateType = "vast2";
              // A missing template type counts as vast2; any type other than vast2 or vast3 is
              // skipped and leaves adTagUri unchanged.
              if (!templateType.equalsIgnoreCase("vast2")
                  && !templateType.equalsIgnoreCase("vast3"))
                continue;
              // A later accepted AdTagURI replaces an earlier one.
              adBreak.adTagUri = sourceNode.getValue();
            } else if (sourceNode.getLocalName().equalsIgnoreCase("CustomAdData")) {
              // ignore
            } else {
              Log.e("Unexpected tag in AdSource: " + sourceNode.getLocalName());
            }
          }
        } else if (node.getLocalName().equalsIgnoreCase("TrackingEvents")) {
          // Only the first TrackingEvents element that parses is used.
          if (adBreak.eventHandler == null)
            adBreak.eventHandler = VVAdBreakEventHandler.initFromXML(node);
        } else if (node.getLocalName().equalsIgnoreCase("Extensions")) {
          adBreak.parseExtensions(XMLParser.getChildNodes(node));
        } else {
          Log.e("Unexpected tag in VMAP: " + node.getLocalName());
        }
      }
    } catch (Exception e) {
      Log.e("Could not parse AdBreak");
      e.printStackTrace();
      return null;
    }
    return adBreak;
  }

  /**
   * Reads volaradbreakextension properties into the break; properties under Extension elements of
   * any other type are walked but ignored.
   */
  private void parseExtensions(List<VVNode> extensionNodes) {
    for (VVNode extensionNode : extensionNodes) {
      if (extensionNode.getLocalName().equalsIgnoreCase("Extension")) {
        List<VVNode> nodes = XMLParser.getChildNodes(extensionNode);
        for (VVNode eProp : nodes) {
          String type = extensionNode.getAttribute("type");
          if (type.equalsIgnoreCase("volaradbreakextension")) {
            if (eProp.getLocalName().equalsIgnoreCase("Duration")) {
              breakDuration = VVUtils.intervalFromString(eProp.getValue());
            } else if (eProp.getLocalName().equalsIgnoreCase("Interval")) {
              prerollInterval = VVUtils.intervalFromString(eProp.getValue());
            } else if (eProp.getLocalName().equalsIgnoreCase("Count")) {
              prerollCount = VVUtils.convertToInt(eProp.getValue());
            } else if (eProp.getLocalName().equalsIgnoreCase("ContentSkip")) {
              skip = VVUtils.intervalFromString(eProp.getValue());
            } else if (eProp.getLocalName().equalsIgnoreCase("PoolSource")) {
              poolSource = VVUtils.toBoolean(eProp.getValue());
            } else if (eProp.getLocalName().equalsIgnoreCase("AdSource")) {
              AdSource adSource = new AdSource();
              try {
                // A missing or non-numeric weight leaves 0, so that source is not listed and adds
                // nothing to the total.
                adSource.weight = Float.parseFloat(eProp.getAttribute("weight"));
              } catch (Exception e) {
              }
              totalWeight += adSource.weight;
              Log.i("adSource.weight: %f", adSource.weight);
              if (adSource.weight > 0) {
                List<VVNode> adDataNodes = XMLParser.getChildNodes(eProp);
                for (VVNode adProp : adDataNodes) {
                  if (adProp.getLocalName().equalsIgnoreCase("AdTagURI")) {
                    String templateType = adProp.getAttribute("templateType");
                    if (VVUtils.isEmpty(templateType))
                      templateType = "vast2";
                    if (!templateType.equalsIgnoreCase("vast2")
                        && !templateType.equalsIgnoreCase("vast3"))
                      continue;
                    adSource.uri = adProp.getValue();
                    // A later valid AdTagURI overwrites an earlier one; the source is listed once.
                    if (!multipleVasts.contains(adSource))
                      multipleVasts.add(adSource);
                  }
                }
              }
            }
          }
        }
        // Runs after each Extension element: a preroll with no Duration, or a Duration of 0, gets
        // 30.
        if (preRoll) {
          if (breakDuration == 0)
            breakDuration = 30;
        }
      } else {
        Log.e("Unexpected tag in Extensions: " + extensionNode.getLocalName());
      }
    }
    // Once, after every Extension is read, so weights are not made cumulative twice
    if (multipleVasts.size() > 0) {
      Log.i("multipleVasts(BEFORE): %s", multipleVasts + "");
      // Turn the weights into cumulative fractions of the total weight
      float curWeight = 0;
      for (AdSource ad : multipleVasts) {
        // For weights 1 and 3, totalWeight is 4 and the cumulative values become 0.25 and 1.0.
        curWeight += ad.weight / totalWeight;
        ad.weight = curWeight;
      }
      Log.i("multipleVasts(AFTER): %s", multipleVasts + "");
    }
  }

  /**
   * With a callback, fetches in the background and retries on failure up to retries more times
   * before reporting false. Without one, fetches synchronously and drops the result.
   */
  public void freshVast(final Function callback, final int retries) {
    if (callback != null) {
      new AsyncTask<Void, Void, Boolean>() {
        protected Boolean doInBackground(Void... params) {
          // Runs fetchVast off the UI thread; onPostExecute then handles the result on the UI
          // thread.
          return fetchVast();
        }

        protected void onPostExecute(Boolean result) {
          // A null result counts as a failure.
          boolean success = (result != null) ? result : false;
          if (success) {
            callback.call(success);
          } else {
            // A negative retries value never reaches 0, so retries continue until a fetch succeeds.
            if (retries == 0) {
              callback.call(false);
            } else {
              Log.i("retries_left=[" + (retries - 1) + "]");
              // Each retry starts a new AsyncTask only after the previous one has finished, so
              // attempts never overlap.
              freshVast(callback, retries - 1);
            }
          }
        }
      }.execute();
    } else {
      fetchVast();
    }
  }

  private boolean fetchVast() {
    // adTagUri is the default and is replaced by a weighted source when one is picked.
    String whichVast = adTagUri;
    // Pick one of the weighted sources at random
    if (multipleVasts.size() > 0) {
      float rand = new Random().nextFloat();
      for (AdSource ad : multipleVasts) {
        // nextFloat returns a value in [0, 1) and the first source whose cumulative weight exceeds
        // it wins; with 0.25 and 1.0, a draw of 0.6 picks the second source.
        if (ad.weight > rand) {
          whichVast = ad.uri;
          break;
        }
      }
    }

    if (!VVUtils.isEmpty(whichVast))
      mVast = VVVast.vastFromURIWithAdBreak(whichVast, this);

    // Inline VAST is loaded after any load by URI and replaces its result, so inline data takes
    // precedence; with neither present, mVast keeps its earlier value.
    if (vastNode != null)
      mVast = VVVast.vastFromXMLWithAdBreak(vastNode, this);

    return mVast != null;
  }

  public float breakDuration() {
    return breakDuration;
  }

  public float contentSkip() {
    return skip;
  }

  public float getContentDuration() {
    return contentDuration;
  }

  public void setContentDuration(float contentDuration) {
    this.contentDuration = contentDuration;
  }

  /**
   * Reads the timeOffset attribute on every call instead of caching it.
   */
  public float contentOffset() {
    float result = 0;
    String timeOffset = adBreakNode.getAttribute("timeOffset");
    if (timeOffset.equalsIgnoreCase("start"))
      return 0;
    // end maps to Long.MAX_VALUE, so the break sorts after every timed break.
    if (timeOffset.equalsIgnoreCase("end"))
      result = Long.MAX_VALUE;
    else
      result = VVUtils.intervalFromString(timeOffset);

    // A parsed value of -1000 is handled the same way as end.
    if (result == -1000.0F) {
      result = Long.MAX_VALUE;
    }

    // Negative values are fractions of the content duration
    if (result < 0 && contentDuration > 0)
      result = -result * contentDuration;
    // For example, -0.25 with a content duration of 600 gives 150; while contentDuration is 0, a
    // negative value is returned unchanged and sorts before start.
    return result;
  }

  public boolean hasPlayed() {
    return this.played;
  }

  public boolean isPoolSource() {
    return poolSource;
  }

  public boolean isPreroll() {
    return preRoll;
  }

  public float prerollInterval() {
    return prerollInterval;
  }

  public int prerollCount() {
    return prerollCount;
  }

  public boolean allowMultipleAds() {
    return allowMultipleAds;
  }

  public boolean followRedirects() {
    return followRedirects;
  }

  public VVAdBreakEventHandler eventHandler() {
    return eventHandler;
  }

  public VVVast getVast() {
    return mVast;
  }

  public boolean isLinear() {
    return (breakType & VVCreativeType.Linear) == VVCreativeType.Linear;
  }

  public boolean isNonLinear() {
    return (breakType & VVCreativeType.NonLinear) == VVCreativeType.NonLinear;
  }

  public boolean isDisplay() {
    return (breakType & VVCreativeType.Companion) == VVCreativeType.Companion;
  }

  public boolean played() {
    return this.played;
  }

  public void setPlayed(boolean value) {
    this.played = value;
  }

  /**
   * Offsets are recomputed on each comparison, so changing the content duration changes the order.
   */
  public int compareTo(VVAdBreak another) {
    float offset = this.contentOffset();
    float aOffset = another.contentOffset();
    if (offset < aOffset)
      return -1;
    else if (offset > aOffset)
      return 1;
    else
      return 0;
  }

  /**
   * One per weighted source; weight holds the raw weight until parseExtensions makes it
   * cumulative.
   */
  private class AdSource {
    public String uri;
    public float weight;

    @Override
    public String toString() {
      // Only the weight is printed, for the before and after log lines.
      return String.format("weight: %f", weight);
    }
  }
}
