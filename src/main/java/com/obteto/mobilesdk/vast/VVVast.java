/*
 * Turns one VAST XML element, either passed in or fetched over HTTP, into ads and hands out their
 * creatives one at a time. initFromXML puts ads with a positive sequence into a sorted pod list
 * and the rest into a fallback list. It then chooses which list getNextCreative reads from, based
 * on whether the parent wrapper and ad break allow multiple ads. getNextCreative moves the shared
 * sequence counter through the pod, and fallbackCreative tries fallback ads, then used ads, then
 * the wrapper's enclosing VAST. One of the static factories must run first, because they alone
 * call initFromXML.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vmap.VVAdBreak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Element;

public class VVVast implements VVCreativeStore{  
	/**
	 * Ads with sequence above 0, sorted by verifyAndFixAdPods, which also moves duplicate numbers
	 * out to fallbackAds.
	 */
	private List<VVAd> sequencedAds = new ArrayList<VVAd>();
	private List<VVAd> fallbackAds = new ArrayList<VVAd>();
	/**
	 * Pod ads that getNextCreative found exhausted; fallbackCreative still asks them for a
	 * creative.
	 */
	private List<VVAd> usedAds = new ArrayList<VVAd>();
	/**
	 * Fallback ads that fallbackCreative has taken out of fallbackAds; the next getNextCreative
	 * call returns them to the pool.
	 */
	private List<VVAd> unusedFallbackAds = new ArrayList<VVAd>();
	/**
	 * The list getNextCreative scans; it stays fallbackAds unless initFromXML switches it to
	 * sequencedAds.
	 */
	private List<VVAd> source = fallbackAds;
	private VVAd currentAd;
	private VVCreative currentCreative;
	private VVAd _fallbackAd;
	private VVAd usedAd;
	/**
	 * Highest ad sequence seen while parsing; 0 means the document has only standalone ads.
	 */
	private int maxSeq;
	/**
	 * Sequence number getNextCreative matches ads against; it starts at 1 in pod mode and at 0
	 * otherwise.
	 */
	private int sequence;
	/**
	 * Wrapped documents fetched by URI replace this with a handler built from the wrapper's
	 * handler.
	 */
	private VVEventHandler _eventHandler = VVEventHandler.freshHandler();
	private VVWrapper _parentWrapper;
	private VVAdBreak _parentAdBreak;

	/**
	 * VVVastLinear reads this when it reports a media error.
	 */
	public String uriString;

	/* STATIC METHODS */

	public static VVVast vastFromXMLWithAdBreak( Element xml, VVAdBreak adBreak ) {
		// The ad break is set before initFromXML, which reads its multiple-ads setting; a rejected
		// element gives null.
		VVVast mVast = new VVVast();
		mVast._parentAdBreak = adBreak;

		if (!mVast.initFromXML(xml)) { return null; }
		return mVast;
	}

	/**
	 * Same as the ad-break variant but for a wrapped document; the fresh event handler is kept
	 * here.
	 */
	public static VVVast vastFromXMLWithWrapper( Element xml, VVWrapper wrapper ) {
		VVVast mVast = new VVVast();
		mVast._parentWrapper = wrapper;

		if (!mVast.initFromXML(xml)) { return null; }
		return mVast;
	}

	/**
	 * Returns null for a non-URL, a null response, a parse failure or any exception, which is
	 * printed.
	 */
	public static VVVast vastFromURIWithAdBreak(String url, VVAdBreak adBreak) {
		if (!VVUtils.isUrl(url)) {
			return null;
		}
		{
		VVVast mVast = new VVVast();
		mVast._parentAdBreak = adBreak;
		
		String response = null;
		try {
			RestTemplate REST = VVRestTemplate.newREST();
			response = REST.getForObject(VVUtils.cacheBreak(url), String.class);
			if (response == null) {
				return null;
			}	
			Element xml = XMLParser.getDomElement(response); 
			if (!mVast.initFromXML(xml)) {
				return null;
			}
			return mVast;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		}
	}
	
	public static VVVast vastFromURIWithWrapper(String url, VVWrapper wrapper) {
		if (!VVUtils.isUrl(url)) {
			return null;
		}
		{
		VVVast mVast = new VVVast();
		mVast._parentWrapper = wrapper;
		// Set before initFromXML so the Error handlers parsed from this document are registered on
		// the handler built from the wrapper's.
		mVast._eventHandler = VVEventHandler.handlerWithParentHandler(wrapper.eventHandler());

		String response = null;
		try {
			RestTemplate REST = VVRestTemplate.newREST();
			response = REST.getForObject(VVUtils.cacheBreak(url), String.class);
			if (response == null) {
				return null;
			}	
			Element xml = XMLParser.getDomElement(response); 
			if (!mVast.initFromXML(xml)) {
				return null;
			}
			return mVast;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		}
	}

	/* PRIVATE METHODS */

	private boolean initFromXML( Element xml ) {
		// Children are parsed before the version check, so this document's Error handlers are
		// already registered when an unsupported version is reported.
		try {
			if (!XMLParser.localName(xml).equalsIgnoreCase("VAST")) {
				Log.e("The XML is not a VAST file");
				return false;
			}

			// Counters reset so every parse starts from standalone mode.
			sequence = 0;
			maxSeq = 0;

			boolean versionError = true;
			String version = xml.getAttribute("version");
			// A missing version attribute leaves versionError true, so the document is rejected.
			if (version != ""){
				if (version.equalsIgnoreCase("2.0") || version.equalsIgnoreCase("3.0"))
					versionError = false;
			}

			for (VVNode vastNode : XMLParser.getChildNodes(xml)) {
				if (vastNode.getLocalName().equalsIgnoreCase("Error")) {
					_eventHandler.addErrorHandlerFromXML(vastNode);
				} else if (vastNode.getLocalName().equalsIgnoreCase("Ad")) {
					VVAd ad = VVAd.adFromXML(vastNode, this);
					if (ad != null) {
						// Ads numbered 0 or below go to fallbackAds, and maxSeq keeps the highest
						// number.
						if (ad.sequence > maxSeq) { maxSeq = ad.sequence; }
						if (ad.sequence > 0) {
							sequencedAds.add(ad);
						} else {
							fallbackAds.add(ad);
						}
					}
				} else if (vastNode.getLocalName().equalsIgnoreCase("Extensions")) {
					// Vast extension
				} else {
					Log.e("Unexpected tag in VAST: " + vastNode.getLocalName());
				}
			}
			if (versionError) {
				_eventHandler.reportType(VVErrorType.VastUnsupportedVersion, 0f, null);
				return false;
			}
		} catch (Exception e) {
			Log.e("The XML file is malformed or could not be found");
			e.printStackTrace();
			return false;
		}

		// A VAST with no usable Ad at all is reported as an invalid schema.
		if (_eventHandler != null && sequencedAds.size() == 0 && fallbackAds.size() == 0) {
			_eventHandler.reportType(VVErrorType.VastInvalidSchema, 0f, null);
			return false;
		}

		// With sequences present and neither parent forbidding multiple ads, the pod is served
		// from sequence 1; otherwise fallback ads are served, unless there are none.
		if (maxSeq > 0) {
			if ((_parentWrapper == null || _parentWrapper.allowsMultipleAds()) && (_parentAdBreak == null || _parentAdBreak.allowMultipleAds())) {
				sequence = 1;
				source = sequencedAds;
			}
			else {
				if (fallbackAds.size() == 0) {
					source = sequencedAds;
				}
			}
		}

		// Only a document without a parent wrapper calls stopCachingErrors.
		if (_parentWrapper == null) {
			_eventHandler.stopCachingErrors();
		}

		// Runs after source is chosen; source refers to the same list objects, so the reordering
		// is still seen through it.
		verifyAndFixAdPods();

		return true;

	}

	/**
	 * Sorts the pod by sequence, moves duplicates out, then either fills gaps from fallbacks or
	 * renumbers from 1.
	 */
	private void verifyAndFixAdPods() {
		// Put any duplicate sequences into fallbackAds
		if (sequencedAds.size() > 0) {

			Collections.sort(sequencedAds, new Comparator< VVAd >() {
				public int compare( VVAd c1,  VVAd c2 ) {
					Integer s1 = c1.sequence;
					Integer s2 = c2.sequence;
					return s1.compareTo(s2);
				}
			});

			// Walks backwards so a removal does not shift the unvisited lower indexes; for 1,2,2,3
			// the second 2 gets sequence 0 and joins fallbackAds.
			for (int index = sequencedAds.size() - 1; index > 0; index--) {
				if (sequencedAds.get(index-1).sequence == sequencedAds.get(index).sequence) {
					VVAd ad = sequencedAds.get(index);
					ad.sequence = 0;
					fallbackAds.add(ad);
					sequencedAds.remove(ad);
				}
			}
		}

		// Ensure that every sequence has an ad
		// Fill them from fallbackAds if empty
		if (_parentWrapper != null && _parentWrapper.fallsBackOnNoAd()) {
			// Fills gaps next to each slot with fallback ads renumbered one step from their
			// neighbour, using fallbacks from the end of the list. Each is inserted beside that
			// neighbour, so no sequenced ad is replaced and the list stays in order.
			for (int seq = sequencedAds.size() - 1; seq > 0; seq--) {

				// For sorted sequences 2,3 and one fallback: at seq 1, index 0 holds 2, so the
				// last fallback gets sequence 1 and is inserted at index 0, giving 1,2,3.
				VVAd nextAd = sequencedAds.get(seq-1);
				while (nextAd.sequence > seq && fallbackAds.size() > 0) {
					VVAd backUp = fallbackAds.get(fallbackAds.size()-1);
					backUp.sequence = nextAd.sequence - 1;
					sequencedAds.add(seq - 1, backUp);
					fallbackAds.remove(fallbackAds.size()-1);
					nextAd = backUp;
					backUp = null;
				}
				// When the neighbour's number is below seq, fallbacks numbered one above it are
				// inserted after it, at index seq.
				while (nextAd.sequence < seq && fallbackAds.size() > 0) {
					VVAd backUp = fallbackAds.get(fallbackAds.size()-1);
					backUp.sequence = nextAd.sequence + 1;
					sequencedAds.add(seq, backUp);
					fallbackAds.remove(fallbackAds.size()-1);
					nextAd = backUp;
					backUp  = null;
				}
			}
		} else {
			// If we're ignoreing "fallbackonnoad", correct out of order sequences
			for (int index = 0; index < sequencedAds.size(); index++) {
				// Renumbers from 1 by list position; for sorted 1,3,4 this gives 1,2,3.
				sequencedAds.get(index).sequence = index + 1;
			}
		}
	}

	/* GETTERS */

	public VVWrapper parentWrapper(){
		return _parentWrapper;
	}

	public VVAdBreak parentAdBreak (){
		return _parentAdBreak;
	}

	// Walks up the wrapper chain to the root VAST file.
	public VVVast vastRoot() {
		VVVast node = this;
		while (node.parentWrapper() != null) {
			// Each step moves to the VAST holding the wrapper; the loop ends at a document with no
			// wrapper.
			node = node.parentWrapper().vastParent();
		}
		return node;
	}

	public VVEventHandler eventHandler() {
		return _eventHandler;
	}
	
	/* PUBLIC METHODS (Methods) */
	
	public VVCreative getNextCreative(){
		// Fallback ads held out by fallbackCreative go back into the pool before the next pick.
		if (unusedFallbackAds.size() > 0) {
			fallbackAds.addAll(unusedFallbackAds);
			unusedFallbackAds.clear();
		}
		// In standalone mode sequence and maxSeq are both 0, so only ads numbered 0, the fallback
		// ads, match.
		if (source != null && source.size() != 0 && sequence <= maxSeq) {
			for (int i = 0; i < source.size(); i++) {
				VVAd ad = source.get(i);
				if (ad.sequence == sequence) {
					// The first matching ad that still has a creative becomes currentAd.
					VVCreative creat = ad.getNextCreative();
					if (creat != null) {
						currentAd = ad;
						currentCreative = creat;
						return currentCreative;
					}
					// In pod mode an exhausted ad moves to usedAds and sequence advances; i--
					// makes up for the removal so the next ad is not skipped.
					if (maxSeq > 0) {
						source.remove(i);
						usedAds.add(ad);
						sequence++;
						i--;
					} else if ((_parentWrapper != null && !_parentWrapper.allowsMultipleAds()) || (_parentAdBreak != null && !_parentAdBreak.allowMultipleAds())) {
						// sequence becomes 1, above a maxSeq of 0, so later calls return null at
						// once.
						sequence++;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns null when the wrapper turns fallback off; a creative identical to currentCreative is
	 * never returned.
	 */
	public VVCreative fallbackCreative() {
		if (_parentWrapper != null && !_parentWrapper.fallsBackOnNoAd()) {
			return null;
		}
		// i stays at 0, so each pass reads index 0 and removes it when it yields nothing.
		for (int i = 0; i < fallbackAds.size();) {
			VVAd fAd = fallbackAds.get(i);
			VVCreative creat = fAd.fallbackCreative();
			if (creat != null && creat != currentCreative) {
				_fallbackAd = fAd;
				unusedFallbackAds.add(_fallbackAd);
				// Held out of the pool until getNextCreative puts it back, so it is listed once
				fallbackAds.remove(i);
				currentCreative = creat;
				return currentCreative;				        
			}
			fallbackAds.remove(i);
		}
		// Used ads without a usable fallback are dropped; the ad that supplies one stays in
		// usedAds.
		for (int i = 0; i < usedAds.size();) {
			VVAd uAd = usedAds.get(i);
			VVCreative creat = uAd.fallbackCreative();
			if (creat != null && creat != currentCreative) {
				usedAd = uAd;
				currentCreative = creat;
				return currentCreative;
			}
			usedAds.remove(i);
		}

		if (_parentWrapper == null) {
			return null;
		}
		// Once both lists are used up, the search goes up to the wrapper's VAST, which may recurse
		// further.
		return _parentWrapper.vastParent().fallbackCreative();        
	}
}
