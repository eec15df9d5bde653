/*
 * Loads a VMAP document from a URL into one object that holds its ad breaks and the settings from
 * its extension block, then hands that object to a callback once every pending step is done. The
 * fetch runs on a new thread and feeds initFromXML, which parses ad breaks and extension children.
 * Extension parsing may start background image loads and a location check through the delegate.
 * Those steps finish on other threads, and each calls the synchronized checkIfAllFinished, which
 * fires the callback once the XML is parsed, poster and splash are settled and no location check
 * is pending. A failure before that point calls the callback with null.
 */
package com.obteto.mobilesdk.vmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obteto.mobilesdk.aws.AWSKinesis;
import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVNode;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vast.VVEventHandler;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Element;

public class VVVmap {

	/**
	 * NEED_TO_VERIFY holds back completion until geoblockResolved supplies another value; VERIFIED
	 * also replaces the content URI.
	 */
	public enum GeoBlock {
		NEED_TO_VERIFY, VERIFIED, NOT_NEEDED, BLOCKED
	};

	public AWSKinesis kinesis;

	/**
	 * Set from the Content extension's duration attribute and pushed into every ad break after
	 * parsing; stays 0 when no Content node exists.
	 */
	private float contentDuration = 0;
	/**
	 * A Content node without a type becomes archive, and isLiveContent compares this value against
	 * live.
	 */
	private String contentType = "";
	private boolean contentAutoplay = true;
	private String contentUri;

	// DVR stuff
	private boolean dvrEnabled;
	private boolean _streaming;

	private String adTriggerUri;

	private List<VVProgram> playlist = new ArrayList<VVProgram>();
	private boolean playlistAutoplay;

	private List<VVSplash> splashes = new ArrayList<VVSplash>();

	private VVEventHandler _eventHandler = VVEventHandler.freshHandler();

	private VVVmapDelegate vmapDelegate;
	/**
	 * Completion callback; it is cleared after its one successful call so later checks cannot fire
	 * it again.
	 */
	private Function onComplete;

	private String _pusherChannel;
	private String _pusherKey;

	/**
	 * Set only when the content URI has no file extension, the case that forces a location check.
	 */
	private boolean _mustAuthenticate = false;
	/**
	 * Set after all ad breaks are parsed and filtered; completion cannot fire before it.
	 */
	private boolean xmlFinished;
	/**
	 * Guards against asking the delegate for a location check twice, whether the check was started
	 * by the content URI or by stat tracking.
	 */
	private boolean geoStarted = false;
	/**
	 * Starts as NOT_NEEDED, so content with a file extension and no stat tracking completes
	 * without any check.
	 */
	private GeoBlock _geoblockStatus = GeoBlock.NOT_NEEDED;

	private String _domain;
	private String _broadcastid;
	private String _customerid;
	private String _uuid;
	private String _sid;
	private String _siteID;

	private boolean _allowStatTracking;
	private String statEndpoint;

	private Bitmap _poster;
	/**
	 * posterLoaded and splashLoaded start false and become true when an extension needs no image
	 * or when its load ends, even if that load yields a null bitmap.
	 */
	private boolean posterLoaded;
	private Bitmap _splash;
	private boolean splashLoaded;

	private List<VVAdBreak> adBreaks = new ArrayList<VVAdBreak>();

	// /////////////////////////////////////////////////////////////////////////////////
	// Loading
	// /////////////////////////////////////////////////////////////////////////////////

	public static void vmapFromUriString(final String uriString, final VVVmapDelegate delegate,
			final Function callback) {
		// An empty URI fails at once, calling the callback with null on the caller's thread.
		if (!VVUtils.isEmpty(uriString)) {
			// Fetch and parsing run on a new thread, so the callback may run off the caller's
			// thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = VVUtils.cacheBreak(uriString);
					// Appends mobile=1 after ? or &, depending on whether the cache-broken URL
					// already has a query; a URL ending in ?t=5 ends in ?t=5&mobile=1.
					String sep = "?";
					if (url.contains("?")) {
						sep = "&";
					}
					url += sep + "mobile=1";

					String xmlStr = null;

					try {
						// An authenticated API from the delegate takes over the fetch; otherwise a
						// plain GET with the SDK user agent header is sent.
						if (delegate.authedAPI() != null) {
							xmlStr = delegate.authedAPI().getVMAP(url);
						} else {
							RestTemplate REST = VVRestTemplate.newREST();
							HttpHeaders headers = new HttpHeaders();
							try {

								headers.set("User-Agent", VVUtils.getUserAgent());

							} catch (Exception e) {
								e.printStackTrace();
							}

							HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
							ResponseEntity<String> response;

							response = REST.<String> exchange(url, HttpMethod.GET, requestEntity,
									String.class);

							xmlStr = response.getBody();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (xmlStr != null) {
						// The raw uriString, without mobile=1 added, is passed on for domain and
						// broadcast id parsing.
						VVVmap.initFromXML(uriString, XMLParser.getDomElement(xmlStr), delegate,
								callback);
					} else {
						callback.call(null);
					}
				}

			}).start();

		} else {
			Log.i("VVVmap s is NOT a url");
			callback.call(null);
		}
	}

	private static void initFromXML(final String url, final Element xml,
			final VVVmapDelegate delegate, Function callback) {
		final VVVmap mVmap = new VVVmap();
		// Domain and broadcast id come from the request URI before any XML is read.
		mVmap.parseUrl(url);
		mVmap.onComplete = callback;
		try {

			// A root element other than VMAP, compared ignoring case, ends parsing with a null
			// result.
			if (!XMLParser.localName(xml).equalsIgnoreCase("VMAP")) {
				Log.e("The XML is not a VMAP file");
				if (mVmap.onComplete != null) {
					mVmap.onComplete.call(null);
				}
				return;
			}

			// The delegate is needed to verify geoblocking
			if (delegate == null) {
				Log.e("You must specify a VVVmapDelegate for geoblocking");
				if (mVmap.onComplete != null) {
					mVmap.onComplete.call(null);
				}
				return;
			}

			// Must be set before the child loop, because parseExtensions may call
			// authenticateLocation on it.
			mVmap.vmapDelegate = delegate;
			// Children are read in document order: ad breaks that fail to parse are dropped,
			// Extensions go to parseExtensions, and other tags are only logged.
			for (VVNode node : XMLParser.getChildNodes(xml)) {
				if (node.getLocalName().equalsIgnoreCase("AdBreak")) {
					VVAdBreak adBreak = VVAdBreak.initFromXML(node);
					if (adBreak != null) {
						mVmap.adBreaks.add(adBreak);
					}
					else
					{
						Log.e("VVVmap throwing out adbreak");
					}
				} else if (node.getLocalName().equalsIgnoreCase("Extensions")) {
					mVmap.parseExtensions(XMLParser.getChildNodes(node));
				} else {
					Log.e("Unexpected tag in VMAP: " + node.getLocalName());
				}
			}

			// Duration is applied in a second pass because the Extensions node that sets it may
			// come after the ad breaks.
			if (mVmap.adBreaks.size() > 0) {

				for (int index = 0; index < mVmap.adBreaks.size(); index++) {
					VVAdBreak adBreak = mVmap.adBreaks.get(index);
					adBreak.setContentDuration(mVmap.contentDuration);
					// Breaks whose offset comes out negative are removed. index-- keeps the loop
					// from skipping the element shifted into the freed slot, so removing item 2 of
					// 4 next checks the old item 3, now at index 2.
					if (adBreak.contentOffset() < 0) {
						mVmap.adBreaks.remove(index);
						index--;
					}
				}

				// Sorted by VVAdBreak's own ordering, so callers get the breaks in that order.
				Collections.sort(mVmap.adBreaks);
			}

			// Marks parsing done and tries completion; if images or a location check are still
			// pending, their own callbacks retry.
			mVmap.xmlFinished = true;
			mVmap.checkIfAllFinished();

		} catch (Exception e) {
			Log.e("The XML file is malformed or could not be found");
			e.printStackTrace();

			if (mVmap.onComplete != null) {
				mVmap.onComplete.call(null);
			}

		}

	}

	/**
	 * Copies the properties of each Extension child of the expected type into this object;
	 * children with another tag or type are logged and skipped.
	 */
	private void parseExtensions(List<VVNode> extensions) {

		for (VVNode extsNode : extensions) 
		{
			if (!extsNode.getLocalName().equalsIgnoreCase("Extension")) {
				Log.e("Unexpected tag in Extensions: " + extsNode.getLocalName());
				continue;
			}

			if (!extsNode.getAttribute("type").equalsIgnoreCase("VolarVMAPExtension")) {
				Log.e("Expected Extension to be of type VolarVMAPExtension.  Ignoring tag.");
				continue;
			}

			// Tracks whether this extension starts an image load; if not, the matching loaded flag
			// is set after the loop so completion is not held back.
			boolean needPoster = false;
			boolean needSplash = false;
			for (VVNode eProp : XMLParser.getChildNodes(extsNode)) 
			{
				if (eProp.getLocalName().equalsIgnoreCase("Content")) {
					contentDuration = VVUtils
							.intervalFromString(eProp.getAttribute("duration"));

					contentType = eProp.getAttribute("type");
					if (VVUtils.isEmpty(contentType)) {
						contentType = "archive";
					}

					contentAutoplay = VVUtils.toBoolean(eProp.getAttribute("autoplay"));

					String dvrString = eProp.getAttribute("dvr");
					if (dvrString != "")
						dvrEnabled = VVUtils.toBoolean(dvrString);

					String streamingStr = eProp.getAttribute("streaming");
					if (streamingStr != "")
						_streaming = VVUtils.toBoolean(streamingStr);

					// The node's text is the content URI; geoblockResolved may later replace it.
					contentUri = eProp.getValue();

					if (!VVUtils.isEmpty(contentUri)) {
						// A content URI without a file extension has to be checked for geoblocking
						String ext = FilenameUtils.getExtension(contentUri);
					    if (ext != null && ext.length() != 0)	
					    { 
							_geoblockStatus = GeoBlock.NOT_NEEDED;
					    }
					    else
					    {
					    	Log.i("No extension checking geoblock");
							_mustAuthenticate = true;
							geoStarted = true;
							_geoblockStatus = GeoBlock.NEED_TO_VERIFY;
							vmapDelegate.authenticateLocation(this);
					    }

					
					}

					

				} else if (eProp.getLocalName().equalsIgnoreCase("Site")) {
					_siteID = eProp.getAttribute("id");
				} else if (eProp.getLocalName().equalsIgnoreCase("Trigger")) {
					adTriggerUri = eProp.getValue();
				} else if (eProp.getLocalName().equalsIgnoreCase("Playlist")) {

					// Autoplay is on only when autoplayDelay is present and parses to a
					// non-negative interval; the delay itself is not kept.
					playlistAutoplay = false;
					String autoplay = eProp.getAttribute("autoplayDelay");
					if (!VVUtils.isEmpty(autoplay)) {
						float playlistAutoplayDelay = VVUtils.intervalFromString(autoplay);
						if (playlistAutoplayDelay >= 0) 
						{
							playlistAutoplay = true;
						}
					}

					for (VVNode pgm : XMLParser.getChildNodes(eProp)) 
					{
						if (pgm.getLocalName().equalsIgnoreCase("Program")) {
							// Programs that fail to parse are left out of the playlist.
							VVProgram program = VVProgram.initFromXML(pgm);
							
							if (program != null)
							{
								playlist.add(program);
							}
						} else {
							Log.e("Unexpected tag in Playlist: " + pgm.getLocalName());
						}

					}

				} else if (eProp.getLocalName().equalsIgnoreCase("Splashes")) {

					for (VVNode spl : XMLParser.getChildNodes(eProp)) 
					{
						if (spl.getLocalName().equalsIgnoreCase("Splash")) {
							// Each Splash node marks an image as needed; an empty URI clears the
							// mark so it does not block completion.
							needSplash = true;

							if (_splash == null) {

								final String splashUri = spl.getValue();
								Log.i("splashUri: %s", splashUri);
								if (splashUri != "") {

									// Loads the image off the main thread; onPostExecute runs on
									// the UI thread, stores the bitmap (null on failure) and marks
									// the splash as loaded either way.
									new AsyncTask<Void, Void, Bitmap>() {
										@Override
										protected Bitmap doInBackground(Void... params) {
											try (InputStream in = (InputStream) new URL(splashUri).getContent()) {
												return BitmapFactory.decodeStream(in);
											} catch (Exception e) {
												e.printStackTrace();
											}
											return null;
										}

										protected void onPostExecute(Bitmap bitmap) {
											_splash = bitmap;
											splashLoaded = true;
											if (_splash != null) {
												Log.i("GOT A SPLASH");
											}
											checkIfAllFinished();
										}

									}.execute();
								} else {
									needSplash = false;
								}

							}

						}

					}

				} else if (eProp.getLocalName().equalsIgnoreCase("Poster")) {
					needPoster = true;
					if (_poster == null) {

						final String posterUri = eProp.getValue();
						if (posterUri != "") {

							// Same load pattern as the splash: a failed download still sets
							// posterLoaded, so completion proceeds with a null poster.
							new AsyncTask<Void, Void, Bitmap>() {
								@Override
								protected Bitmap doInBackground(Void... params) {
									try (InputStream in = (InputStream) new URL(posterUri).getContent()) {
										return BitmapFactory.decodeStream(in);
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								protected void onPostExecute(Bitmap bitmap) {
									_poster = bitmap;
									posterLoaded = true;
									if (_poster != null) {
										Log.i("GOT A POSTER");
									}
									checkIfAllFinished();
								}
							}.execute();
						} else {
							needPoster = false;
						}

					}

				} else if (eProp.getLocalName().equalsIgnoreCase("TrackingEvents")) 
				{
					// Content tracking events go into the shared event handler under the Content
					// creative type.
					_eventHandler.addTrackingEventsFromXML(VVCreativeType.Content, eProp);
				} 
				else if (eProp.getLocalName().equalsIgnoreCase("Customer")) 
				{
					_customerid = eProp.getAttribute("id");
				} 
				else if (eProp.getLocalName().equalsIgnoreCase("Stats")) 
				{
					for (VVNode sProp : XMLParser.getChildNodes(eProp)) 
					{
						if (sProp.getLocalName().equalsIgnoreCase("Kinesis")) 
						{
							Log.i("GOT KINESIS");
							// The heartbeat attribute is parsed as a long; a missing or
							// non-numeric value throws, which fails the whole VMAP through
							// initFromXML's catch.
							kinesis = new AWSKinesis(sProp.getAttribute("key"),
									sProp.getAttribute("secret"), sProp.getAttribute("streamName"),
									sProp.getAttribute("region"), Long.parseLong(sProp
											.getAttribute("heartbeat")));

						}

					}
				} 
				else if (eProp.getLocalName().equalsIgnoreCase("MiscInfo")) 
				{
					_uuid = eProp.getAttribute("uuid");
					_sid = eProp.getAttribute("sid");
					_allowStatTracking = VVUtils.toBoolean(eProp
							.getAttribute("allowStatTracking"));

					// The stat endpoint is kept only when tracking is allowed; with tracking on,
					// checkIfAllFinished also starts a location check.
					if (_allowStatTracking) {
						statEndpoint = eProp.getAttribute("statEndpoint");
					}

				}  
				else if (eProp.getLocalName().equalsIgnoreCase("PusherChannel")) 
				{
					_pusherChannel = eProp.getAttribute("channel");
					_pusherKey = eProp.getAttribute("apikey");
				} 
				else 
				{
					Log.i("Unexpected tag in VolarVMAPExtension: " + eProp.getLocalName());
				}
			}

			if (!needPoster) {
				posterLoaded = true;
			}

			if (!needSplash) {
				splashLoaded = true;
			}

		}
	}


	/**
	 * Called after parsing, after each image load and after geoblockResolved; it is synchronized
	 * because these calls come from the fetch thread, the UI thread and the delegate. When stat
	 * tracking is allowed and parsing is done, it starts one location check if none was started.
	 * The callback fires only when the status is not NEED_TO_VERIFY, the XML is done and both
	 * images are settled.
	 */
	synchronized private void checkIfAllFinished() {
		Log.i("checkIfAllFinished status=" + _geoblockStatus);

		if (xmlFinished && _allowStatTracking && !geoStarted) {
			geoStarted = true;
			_geoblockStatus = GeoBlock.NEED_TO_VERIFY;
			vmapDelegate.authenticateLocation(this);
		}

		if ((_geoblockStatus != GeoBlock.NEED_TO_VERIFY) && xmlFinished && posterLoaded
				&& splashLoaded && (onComplete != null)) {
			// Nulling onComplete after the call means the result is delivered at most once.
			onComplete.call(VVVmap.this);
			onComplete = null;
		}

	}

	/**
	 * True only when the content URI had no file extension.
	 */
	public boolean shouldAuthenticate() {
		return _mustAuthenticate;
	}

	/**
	 * Receives the delegate's answer to authenticateLocation. It stores the status, swaps in
	 * contentUrl only for VERIFIED, and retries completion; BLOCKED also completes, leaving the
	 * status for callers to read.
	 */
	public void geoblockResolved(GeoBlock geoblock, String contentUrl) {
		_geoblockStatus = geoblock;

		if (_geoblockStatus == GeoBlock.VERIFIED) {
			contentUri = contentUrl;
		}

		checkIfAllFinished();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Utils
	// /////////////////////////////////////////////////////////////////////////

	private void parseUrl(String url) {
		// The domain is the URI host and the broadcast id is the file base name cut at the first
		// ?; any exception is printed and leaves the fields as set so far.
		try {
			URI uri = new URI(url);
			this._domain = uri.getHost();
			this._broadcastid = FilenameUtils.getBaseName(url);
			this._broadcastid = _broadcastid.substring(0, _broadcastid.indexOf("?"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Getters
	// /////////////////////////////////////////////////////////////////////////

	public String pusherChannel() {
		return _pusherChannel;
	}

	public String pusherKey() {
		return _pusherKey;
	}

	public String domain() {
		return _domain;
	}

	public String broadcastId() {
		return _broadcastid;
	}

	public String customerId() {
		return _customerid;
	}

	public String sid() {
		return _sid;
	}

	public String uuid() {
		return _uuid;
	}

	public String siteID() {
		return _siteID;
	}

	public boolean allowStatTracking() {
		return _allowStatTracking;
	}

	public String getContentUri() {
		return contentUri;
	}

	public VVEventHandler eventHandler() {
		return _eventHandler;
	}

	public float getContentDuration() {
		return contentDuration;
	}

	public boolean isStreaming() {
		return _streaming;
	}

	/**
	 * Live only when the Content type attribute equals live ignoring case; an absent type was
	 * stored as archive.
	 */
	public boolean isLiveContent() {
		return contentType.equalsIgnoreCase("live");
	}

	public boolean isDvrEnabled() {
		return dvrEnabled;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this object.
	 */
	public List<VVAdBreak> getAdBreaks() {
		return adBreaks;
	}

	public Bitmap splash() {
		return _splash;
	}

	public Bitmap poster() {
		return _poster;
	}

	public GeoBlock geoblockStatus() {
		return _geoblockStatus;
	}

}
