/*
 * Runs a VMAP-driven playback session. It loads the VMAP, buffers the content stream, and
 * pre-buffers VAST creatives into indexed creative packs, which it plays as prerolls, timed
 * midroll breaks and postrolls. Control enters through initWithVMAPUriString or refreshVMAP, whose
 * load callback leads to prepareToPlay, startLoadingContent and the creative loading chain of
 * startLoadingNextCreative, loadNextCreative, loadResourcesForCreative and loadAssetForResource.
 * Player delegate callbacks such as bufferCompleteWithError and playerPrerolled turn buffered
 * players into loadedCreativePacks, while countdown metadata, seeks and pusher events start and
 * end breaks through countdown timers. State is shared across UI, timer and background threads, so
 * most mutating methods synchronize on the controller, and most entry points return early once
 * shutdown has set its flag.
 */
package com.obteto.mobilesdk.vplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.obteto.mobilesdk.api.VVCMSAPI;
import com.obteto.mobilesdk.aws.FirstLoadMessage;
import com.obteto.mobilesdk.aws.HeartbeatMessage;
import com.obteto.mobilesdk.aws.TSDownloadMessage;
import com.obteto.mobilesdk.ffmpeg.FFmpegStreamInfo;
import com.obteto.mobilesdk.ffmpeg.OnTSFileDownloadedListener;
import com.obteto.mobilesdk.geo.DMAHelper;
import com.obteto.mobilesdk.geo.State;
import com.obteto.mobilesdk.maxmind.VVMaxmind;
import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.UserLocation;
import com.obteto.mobilesdk.util.VVBuffering;
import com.obteto.mobilesdk.util.VVLatency;
import com.obteto.mobilesdk.util.VVPusherClient;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.vast.VVBaseResource;
import com.obteto.mobilesdk.vast.VVCountdownTimer;
import com.obteto.mobilesdk.vast.VVCreative;
import com.obteto.mobilesdk.vast.VVErrorType;
import com.obteto.mobilesdk.vast.VVEventHandler;
import com.obteto.mobilesdk.vast.VVLinear;
import com.obteto.mobilesdk.vast.VVNonLinear;
import com.obteto.mobilesdk.vast.VVResourceType;
import com.obteto.mobilesdk.vast.VVVast;
import com.obteto.mobilesdk.vmap.VVAdBreak;
import com.obteto.mobilesdk.vmap.VVTrackingType;
import com.obteto.mobilesdk.vmap.VVVmap;
import com.obteto.mobilesdk.vmap.VVVmapDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestTemplate;

public class VVMasterController implements VVBasicPlayerDelegate, VVVmapDelegate, VVPusherClient.VVPusherDelegate {
    // Loading
    private String vmapURI;
    /**
     * Asset loads still in flight. Video assets are keyed by their buffering player and lower
     * resource types by their URI string. Each value map holds "resource" and "index" plus either
     * "player" or "urlString".
     */
    private Map<Object, Map<String, Object>> loadingAssetRefs = new HashMap<Object, Map<String, Object>>();
    /**
     * Creative index to a map of "adBreak", "creative" and "resources". playerPrerolled reads the
     * entry to build a pack and removes it once the creative's player has buffered.
     */
    private Map<Integer, Object> loadingCreativeRefs = new HashMap<Integer, Object>();
    /**
     * Creative index to a fully buffered pack ready to play; playback and the sufficiency checks
     * draw from this map.
     */
    private Map<Integer, VVCreativePack> loadedCreativePacks = new HashMap<Integer, VVCreativePack>();
    /**
     * Position in vmap.getAdBreaks() of the break whose VAST is fetched next. It wraps to 0 for
     * live content so breaks are reused, and seeks reset it to reload a break.
     */
    private int loadingAdBreakIndex;
    private VVVast currentLoadingVast;
    private boolean adIsLoading;
    /**
     * Starts at 1 so the first creative gets the index that readyToProcessIndex accepts while
     * lastProcessedCreativeIndex is 0.
     */
    private int indexNextCreativeToLoad = 1;
    /**
     * Consecutive creative load failures. When it exceeds CREATIVES_NOT_AVAILABLE_LIMIT, loading
     * pauses through delayedStartLoadingNextCreative and creativesReady stops asking for more.
     */
    private int loadNextCreativeFailures = 0;
    private int currentPlayingIndex = 0;
    /**
     * Highest creative index that has finished buffering. It bounds the loop that links packs into
     * play order.
     */
    private int maxBufferedIndex = -1;
    /**
     * Whether content was playing when a jump began; jumpComplete and returnToContent use it to
     * decide whether to restart playback.
     */
    private boolean preSeekPlaying = false;
    private String errorMsg;
    /**
     * Location data gathered by authenticateLocation, sent in the first-load message and posted
     * for geoblock checks.
     */
    private JSONObject geodata;

    private boolean autoPlay;
    private VVBasicPlayer contentPlayer;
    private VVBasicPlayer lastFinishedCreativePackPlayer;
    private VVCreativePack currentCreativePack;
    private List<VVBasicPlayer> bufferingPlayers = new ArrayList<VVBasicPlayer>();
    /**
     * Index of the last pack linked into the ordered play chain; the next index to link is this
     * plus one.
     */
    private int lastProcessedCreativeIndex = 0;
    private VVCountdownTimer _adBreakEndTimer;
    private VVCountdownTimer _adBreakStartTimer;
    private VVCountdownTimer _delayTimer;
    /**
     * True between adBreakStart and adBreakEnd. inAdBreak also counts BreakExtension, which keeps
     * the break going while an ad outlasts the timer.
     */
    private boolean VVVmapInAdBreak = false;
    private boolean BreakExtension = false;
    /**
     * False while a content seek is in progress. finishedCreativePack keeps playing ads until it
     * turns true.
     */
    private boolean JumpComplete = true;
    private boolean ContentEnded = false;
    /**
     * Set from the "forced" field of adBreakStart metadata. A forced break pauses live content
     * instead of letting it run under the ads.
     */
    private boolean ForcedAdBreak = false;

    // Prerolls
    private VVAdBreak prerollAdBreak;
    /**
     * True from finding a preroll until its first creative buffers. It holds back content autoplay
     * and blocks playPrerollAdBreak.
     */
    private boolean prerollAdBreakLoading = false;
    private int prerollAdBreakFailures = 0;
    /**
     * Set by returnToContent so a refreshed VMAP drops its preroll break instead of replaying it.
     */
    private boolean prerollsPlayed = false;
    /**
     * Compared with the refreshed VMAP's content URI. An equal URI keeps the existing content
     * player, while "" or null forces a new one.
     */
    private String oldContentURI = "";
    /**
     * -1 selects duration-based prerolls. A positive value from the break plays that many
     * creatives, each given a 3 second slot.
     */
    private int numPrerolls = -1;
    /**
     * One-based number of the preroll creative now playing in count mode.
     */
    private int currentPreroll = 1;
    /**
     * Seconds to wait before replaying the preroll while the broadcast is not streaming.
     */
    private float timeBetweenPrerolls = 30;

    private String interstitialURI = "";

    private Activity activity;

    // Companion
    private final boolean allowsCompanions = false;
    private List<Point> companionSizes = new ArrayList<Point>();
    private List<String> companionSlots = new ArrayList<String>();
    private Point _overlayBannerSize;

    /**
     * Zero until the first linear load fills it from the default display; it selects a linear
     * rendition together with _bitrate.
     */
    private Point _viewSize = new Point();
    private int _bitrate = 3000;

    /**
     * Set when the content player has buffered; returnToContent, adBreakEnd and startPlayerIfReady
     * wait on it.
     */
    private boolean contentReady;
    /**
     * Set by shutdown and cleared by refreshVMAP; most callbacks and timers check it and return.
     */
    private boolean _shutdown;

    // streaming
    private boolean _streamStopped;
    private boolean _streamStalled;
    /**
     * Set by a stream-end event. The next stall then shows the plain stopped message instead of
     * the technical-difficulties text.
     */
    private boolean _streamEndWarning;
    /**
     * Set while resume() has triggered a VMAP refresh. It blocks further resume calls until
     * prepareToPlay clears it and resumes once.
     */
    private boolean _resumeStream;

    private VVVmap vmap;
    private VVPusherClient pusherClient;
    private VolarPlayerController _playerController;

    private VVCMSAPI api;
    private boolean vmapLoaded;

    private Function onComplete;
    private long loadTime;
    private VVCountdownTimer kinesisHeartbeat;
    /**
     * Time buffering began in milliseconds, or -1 when the content player is not buffering.
     */
    private long bufferingStart = -1;
    /**
     * Milliseconds of content buffering since the last heartbeat, which reports it in seconds and
     * then resets it.
     */
    private long timeSpentBuffering = 0;

    private final int TARGET_TS_DURATION = 2;
    private final int VAST_RETRIES = 3;
    private final int CREATIVES_NOT_AVAILABLE_LIMIT = 4;
    /**
     * Tolerance in seconds used when comparing break timers, deciding whether another ad fits and
     * re-timing a break.
     */
    private final float ADBREAK_EXTENSION_LIMIT = 2;

    /**
     * Instances come only from initWithVMAPUriString.
     */
    private VVMasterController() {

    }

    /**
     * Builds a controller and starts the asynchronous VMAP load. The scheme is forced to http
     * unless it is http or https. A "vmap:" path segment is collapsed to "vmap", so
     * ".../vmap:abc/def" becomes ".../vmap/def". When the load finishes, onComplete gets (success,
     * controller), unless the VMAP reports the region as blocked; then only the message and poster
     * are shown.
     */
    protected static void initWithVMAPUriString(Activity activity, String vmapURI, VolarPlayerController playerController,
                                                VVCMSAPI api, boolean autoplay, Function onComplete) {
        final VVMasterController controller = new VVMasterController();
        controller.activity = activity;
        try {
            // A URI without a scheme throws inside this block and is kept as given.
            Uri uri = Uri.parse(vmapURI);
            String scheme = uri.getScheme();
            if(!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                uri = uri.buildUpon().scheme("http").build();
            vmapURI = uri.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The segment runs from "vmap:" to the next slash, or to the end of the string when no
        // slash follows.
        if(vmapURI.contains("/vmap:")) {
            int index = vmapURI.indexOf("vmap:");
            String vmapPart = vmapURI.substring(index);
            int length = vmapPart.indexOf("/");
            if(length < 0)
                length = vmapPart.length();
            vmapPart = vmapURI.substring(index, index + length);
            vmapURI = vmapURI.replaceFirst(vmapPart, "vmap");
        }
        controller.vmapURI = vmapURI;
        controller.autoPlay = autoplay;
        controller._playerController = playerController;
        controller.onComplete = onComplete;
        controller.api = api;
        controller.loadTime = System.currentTimeMillis();

        VVVmap.vmapFromUriString(vmapURI, controller, new Function() {
            @Override
            public void call(Object... params) {
                // A null or missing parameter counts as a failed load and leaves controller.vmap
                // unset.
                VVVmap vmap = params == null ? null : (VVVmap)params[0];
                Log.i("VVMasterController vmap loaded success=" + (vmap != null));
                if(vmap != null) {
                    controller.vmap = vmap;
                    controller.vmapLoaded = true;
                }
                if(controller.vmap != null && controller.vmap.geoblockStatus() == VVVmap.GeoBlock.BLOCKED) {
                    playerController.displayMessage("Content isn't available in your region.");
                    playerController.showSplash(controller.poster());
                }
                else {
                    onComplete.call(vmap != null, controller);
                }
            }
        });
    }

    /**
     * Stops the session and can be called more than once; calls after the first return at the
     * flag. It cancels the active ad player and the content player, drops pack and VAST
     * references, disconnects the pusher, and cancels every loading and loaded ad. It then
     * invalidates all four timers and resets the preroll and break flags. refreshVMAP is the way
     * back, since it clears _shutdown.
     */
    public synchronized void shutdown() {
        Log.i("VVMasterController shutdown");
        if(_shutdown)
            return;
        _shutdown = true;
        VVBasicPlayer adPlayer = _playerController.getActivePlayer();
        // The content player may also be the active one, so it is cancelled only once, below.
        if(adPlayer != null && adPlayer != contentPlayer) {
            Log.i("VVMasterController shutdown cancelling active adPlayer %s", adPlayer + "");
            adPlayer.cancel();
        }
        if(contentPlayer != null) {
            Log.i("VVMasterController shutdown cancelling contentPlayer %s", contentPlayer + "");
            contentPlayer.cancel();
        }
        vmap = null;
        currentCreativePack = null;
        lastFinishedCreativePackPlayer = null;
        currentLoadingVast = null;
        if(pusherClient != null) {
            pusherClient.disconnect();
        }
        removeBufferedAds(null); // Kill any loading or loaded players
        destroyTimer(_delayTimer);
        _delayTimer = null;
        destroyTimer(_adBreakStartTimer);
        _adBreakStartTimer = null;
        destroyTimer(_adBreakEndTimer);
        _adBreakEndTimer = null;
        destroyTimer(kinesisHeartbeat);
        kinesisHeartbeat = null;
        prerollAdBreak = null;
        prerollAdBreakLoading = false;
        VVVmapInAdBreak = false;
        BreakExtension = false;
        JumpComplete = true;
        ContentEnded = false;
    }

    /**
     * Reloads the VMAP, from the given URI or the stored one when null, and on success reruns
     * prepareToPlay. Buffered ads are discarded only when creativesReady reports enough. The
     * heartbeat is torn down and loadTime reset, so setupKinesis measures load time from this
     * refresh.
     */
    public synchronized void refreshVMAP(String vmapURI) {
        Log.i("VVMasterController refreshVMAP");
        _shutdown = false;
        _playerController.hideMessages();
        if(creativesReady()) {
            removeBufferedAds(null);
        }
        Log.i("VVMasterController refreshVMAP got HERE");
        if(vmapURI != null) {
            this.vmapURI = vmapURI;
        }
        // Cleared before the load so prepareToPlay and playerPrerolled do nothing until a new VMAP
        // arrives.
        vmapLoaded = false;
        // null when no content player exists, which makes startLoadingContent build a new content
        // player.
        oldContentURI = vmap == null || contentPlayer == null ? null : vmap.getContentUri();
        Log.i("VVMasterController vmapURI=[%s]", this.vmapURI);
        if(kinesisHeartbeat != null) {
            destroyTimer(kinesisHeartbeat);
            kinesisHeartbeat = null;
        }
        loadTime = System.currentTimeMillis();
        
        VVVmap.vmapFromUriString(this.vmapURI, this, new Function() {
            @Override
            public void call(Object... params) {
                VVVmap loaded = params == null ? null : (VVVmap)params[0];
                Log.i("VVMasterController vmap loaded success=" + (loaded != null));
                // A failed load keeps the current VMAP, which players and timers still use
                if(loaded != null) {
                    vmap = loaded;
                    vmapLoaded = true;
                }
                if(loaded != null && loaded.geoblockStatus() == VVVmap.GeoBlock.BLOCKED) {
                    _playerController.displayMessage("Content isn't available in your region.");
                    _playerController.showSplash(poster());
                }
                else {
                    prepareToPlay();
                }
            }
        });
        Log.i("VVMasterController refreshVMAP returning");
    }

    /**
     * With null, it cancels every loading and loaded ad player, empties those maps and restarts
     * creative numbering at 1. With a player, it cancels that player alone. If its asset was still
     * loading, it reports LinearUnableToDownloadMedia at the current content time and drops the
     * ref. Any pack entries holding that player are also removed.
     */
    private void removeBufferedAds(VVBasicPlayer player) {
        if(player == null) {
            bufferingPlayers.clear();
            for(Map<String, Object> dict : loadingAssetRefs.values()) {
                VVBasicPlayer assetPlayer = (VVBasicPlayer)dict.get("player");
                Log.i("VVMasterController removeBufferedAds cancelling assetPlayer " + assetPlayer);
                assetPlayer.cancel();
            }
            loadingAssetRefs.clear();
            for(VVCreativePack pack : loadedCreativePacks.values()) {
                VVBasicPlayer packPlayer = pack.player();
                Log.i("VVMasterController removeBufferedAds cancelling packPlayer " + packPlayer);
                packPlayer.cancel();
            }
            loadedCreativePacks.clear();
            indexNextCreativeToLoad = 1;
        }
        else {
            player.cancel();
            if(bufferingPlayers.contains(player)) {
                bufferingPlayers.remove(player);
            }
            if(loadingAssetRefs.get(player) != null) {
                VVBaseResource resource = (VVBaseResource)loadingAssetRefs.get(player).get("resource");
                if(resource != null && resource.eventHandler() != null) {
                    resource.eventHandler().reportType(VVErrorType.LinearUnableToDownloadMedia, contentPlayer != null ? contentPlayer.getCurrentTime() : 0, resource.uri());
                }
                loadingAssetRefs.remove(player);
            }
            // Indexes are collected first because removing from the map while iterating its key
            // set would throw.
            List<Integer> indexesToRemove = new ArrayList<Integer>();
            for(Integer index : loadedCreativePacks.keySet()) {
                if(loadedCreativePacks.get(index).player() == player) {
                    indexesToRemove.add(index);
                }
            }
            for(Integer index : indexesToRemove) {
                Log.i("VVMasterController removeBufferedAds removing pack at index: " + index);
                loadedCreativePacks.remove(index);
            }

        }
    }

    public void addCompanionSize(Point size) {
        companionSizes.add(size);

    }

    public void addCompanionSlot(String slot) {
        companionSlots.add(slot);
    }

    /**
     * Needs a loaded vmap. A pusher key replaces any existing client with one subscribed to the
     * VMAP's channel, which delivers the onStart, onStop and refresh callbacks below.
     */
    public void setupPusher() {
        if(_shutdown)
            return;
        if(!VVUtils.isEmpty(vmap.pusherKey())) {
            if(pusherClient != null)
                pusherClient.disconnect();
            pusherClient = new VVPusherClient(vmap.pusherKey(), vmap.pusherChannel(), vmap.isStreaming());
            pusherClient.setDelegate(this);
        }
    }

    /**
     * Called once the content player has buffered, since it reads contentPlayer. It queues a
     * first-load message with the milliseconds since loadTime. It starts a heartbeat timer that
     * repeats with no end at the VMAP's heartbeat interval and hooks per-segment download
     * reporting into the content player.
     */
    public void setupKinesis() {
        vmap.kinesis.playerUUID = _playerController.getUUID();
        vmap.kinesis.addMessage(new FirstLoadMessage(vmap, System.currentTimeMillis()-loadTime, activity.getApplicationContext().getPackageName(), geodata));
        kinesisHeartbeat = VVCountdownTimer.timerWithInterval(vmap.kinesis.getHeartbeat(), Float.POSITIVE_INFINITY, new Function() {
            @Override
            public void call(Object... args) {
                synchronized (VVMasterController.this) {
                    if(_shutdown)
                        return;
                    if(vmap == null || vmap.kinesis == null)
                        return;
                    // While still buffering, the heartbeat closes the running span and restarts
                    // it. For example, buffering that began 3000 ms ago adds 3000 ms here and
                    // starts a new span from now, so each heartbeat reports only its own interval.
                    if(bufferingStart != -1) {
                        timeSpentBuffering += System.currentTimeMillis() - bufferingStart;
                        bufferingStart = System.currentTimeMillis();
                    }
                    if(contentPlayer != null) {
                        Log.i("HEARTBEAT bufferedDuration=[%f] timeSpentBuffering=[%d] playbackTime=[%d] delayFromLive=[%d]",
                                contentPlayer.bufferedDuration(),
                                timeSpentBuffering,
                                (int)contentPlayer.getCurrentTime(),
                                (int)(contentPlayer.getDuration() - contentPlayer.getCurrentTime()));
                        // The live delay is duration minus current time, and buffering is
                        // converted from milliseconds to seconds.
                        vmap.kinesis.addMessage(new HeartbeatMessage(vmap,
                                (int)contentPlayer.getCurrentTime(),
                                contentPlayer.bufferedDuration(),
                                (int)(contentPlayer.getDuration() - contentPlayer.getCurrentTime()),
                                timeSpentBuffering / 1000d));
                        timeSpentBuffering = 0;
                    }
                    // Queued messages are submitted on each tick, even when there is no content
                    // player to report on.
                    vmap.kinesis.submitMessages();
                }
            }
        });
        contentPlayer.setOnTSFileDownloadedListener(new OnTSFileDownloadedListener() {
            @Override
            public void onTSFileDownloaded(String uri, int bytesDownloaded, int downloadTime, int latency, int segmentNumber, int renditionDescriptor, int statusCode) {
                synchronized (VVMasterController.this) {
                    if (_shutdown)
                        return;
                    if (vmap == null || vmap.kinesis == null)
                        return;
                    vmap.kinesis.addMessage(new TSDownloadMessage(vmap, uri, bytesDownloaded, downloadTime, latency, segmentNumber, renditionDescriptor, statusCode));
                }
            }
        });
    }

    /**
     * Prepares content and ad loading after a VMAP load. It adopts the first preroll break, or
     * drops it when prerolls already played. It stops on a geoblock or a bad content URL. When not
     * streaming, it only loads and shows a preroll. Otherwise it creates a new content player when
     * the content URI changed, then starts loading creatives.
     */
    public synchronized void startLoadingContent() {
        if(_shutdown)
            return;
        Log.i("VVMasterController startLoadingContent()");

        for(VVAdBreak adBreak : vmap.getAdBreaks()) {
            if(adBreak.isPreroll()) {
                Log.i("VVMasterController startLoadingContent found preroll");
                prerollAdBreakLoading = true;
                prerollAdBreak = adBreak;
                // A zero or negative count keeps numPrerolls as it was, -1 at first, which keeps
                // duration-based prerolls.
                if(adBreak.prerollCount() > 0) {
                    numPrerolls = adBreak.prerollCount();
                }
                timeBetweenPrerolls = adBreak.prerollInterval();
                break;
            }
        }

        if(prerollAdBreak == null) {
            prerollsPlayed = true;
        }

        if(prerollAdBreak != null && prerollsPlayed == true) {
            vmap.getAdBreaks().remove(prerollAdBreak);
            prerollAdBreakLoading = false;
            prerollAdBreak = null;
        }

        if(vmap.geoblockStatus() == VVVmap.GeoBlock.BLOCKED) {
            _playerController.displayMessage("Content isn't available in your region.");
            _playerController.showSplash(poster());
            return;
        }

        if(!vmap.isStreaming()) {
            // A preroll can still be loaded and played while the broadcast is not streaming
            Log.i("VVMasterController: startLoadingContent() -- !streaming prerollAdBreak=[%s] adIsActive=[%s]", prerollAdBreak + "", _playerController.adIsActive() + "");
            // A preroll is loaded only while no ad is active, so an ongoing preroll is not
            // disturbed.
            if(prerollAdBreak != null && !_playerController.adIsActive()) {
                startLoadingNextCreative();
            }
            // Without an active ad, the splash and not-streaming message stand in for content.
            if(!_playerController.adIsActive()) {
                _playerController.displayMessage("Broadcaster is not currently streaming");
                _playerController.showSplash(poster());
            }
            return;
        }

        if(!VVUtils.isUrl(vmap.getContentUri())) {
            Log.i("VVMasterController: startLoadingContent() -- VMAP is not URL");
            _playerController.contentPreloadDidFinishWithError(new Exception("Bad URL"));
            return;
        }

        if(!vmap.getContentUri().equalsIgnoreCase(oldContentURI)) {
            contentReady = false;
            _playerController.hideSplash();
            if(contentPlayer != null) {
                contentPlayer.cancel();
            }
            // Content autoplays only when no preroll is waiting to load; otherwise playerPrerolled
            // holds it paused.
            contentPlayer = VVBasicPlayer.bufferedPlayerFromURL(activity, vmap.getContentUri(), this, autoPlay && !prerollAdBreakLoading);
            bufferingPlayers.add(contentPlayer);
            // Buffering start and end marks feed VVBuffering.bufferingEstimate, which
            // readyToPlayPack weighs against loaded ad time.
            VVBuffering.markStartFor(contentPlayer);
            // With a preroll pending, a scheduled midroll start timer is cancelled.
            if(prerollAdBreak != null) {
                if(_adBreakStartTimer != null) {
                    destroyTimer(_adBreakStartTimer);
                    _adBreakStartTimer = null;
                }
            }
        }

        startLoadingNextCreative();
    }

    /**
     * Starts loading one resource of a creative. A non-URL returns false. Types ordered at or
     * above Video get a buffering player, keyed by that player in loadingAssetRefs. Types below
     * HTML are recorded by URI with no player. A null resource and the types in between store
     * nothing and return true. If no player can be made, the failure is reported and the fallback
     * is tried before returning false.
     */
    public boolean loadAssetForResource(VVBaseResource resource, int creativeIndex) {
        if(resource != null) {
            if(!VVUtils.isUrl(resource.uri()) ) {
                return false;
            }
            if(resource.resourceType() >= VVResourceType.Video) {
                VVBasicPlayer adPlayer = VVBasicPlayer.bufferedPlayerFromURL(activity, resource.uri(), this, false);
                if(adPlayer != null) {
                    Log.i("VVMasterController buffering up an adPlayer");
                    bufferingPlayers.add(adPlayer);
                    VVBuffering.markStartFor(adPlayer);
                    Map<String, Object> vDict = new HashMap<String, Object>();
                    vDict.put("resource", resource);
                    vDict.put("index", creativeIndex);
                    vDict.put("player", adPlayer);
                    loadingAssetRefs.put(adPlayer, vDict);
                }
                else {
                    resource.eventHandler().reportType(VVErrorType.LinearUnableToDownloadMedia, 0, resource.uri());
                    startLoadingFallbackCreativeForCreativeIndexNumber(creativeIndex);
                    // No ref is stored for this index yet, so the caller's failure path moves on
                    return false;
                }
            } else if(resource.resourceType() < VVResourceType.HTML) {
                Map<String, Object> hDict = new HashMap<String, Object>();
                hDict.put("resource", resource);
                hDict.put("index", creativeIndex);
                hDict.put("urlString", resource.uri());
                loadingAssetRefs.put(resource.uri(), hDict);
            }
        }
        return true;
    }

    /**
     * Picks the linear rendition for the screen size and bitrate, or the nonlinear one for the
     * overlay size, depending on the break. It starts that resource loading and records the
     * creative under creativeIndex for playerPrerolled. It returns false only when
     * loadAssetForResource refused the resource.
     */
    public synchronized boolean loadResourcesForCreative(VVCreative creative, VVAdBreak adBreak, int creativeIndex) {
        List<VVBaseResource> creativeResources = new ArrayList<VVBaseResource>();
        if(adBreak.isLinear()) {
            Log.i("linear adBreak loadResourceFor Creative");
            // The display size is read once, the first time a linear creative loads.
            if(_viewSize.equals(new Point())) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                display.getSize(_viewSize);
            }
            VVLinear linearResource = creative.getLinearForSize(_viewSize, _bitrate);
            if(!loadAssetForResource(linearResource, creativeIndex)) {
                return false;
            }
            creativeResources.add(linearResource);
        } else if(adBreak.isNonLinear()) {
            VVNonLinear nonLinearResource = creative.getNonLinearForSize(_overlayBannerSize);
            if(!loadAssetForResource(nonLinearResource, creativeIndex)) {
                return false;
            }
            creativeResources.add(nonLinearResource);
        }
        if(adBreak.isDisplay()) {
        }
        if(creativeResources.size() > 0 ) {
            Map<String, Object> dict = new HashMap<String, Object>();
            dict.put("adBreak", adBreak);
            dict.put("creative", creative);
            dict.put("resources", creativeResources);
            loadingCreativeRefs.put(creativeIndex, dict);
        }
        else
        {
            // A creative with no linear or nonlinear resource records nothing yet still reports
            // success.
            creativeResources = null;
        }
        return true;
    }

    /**
     * Backs off for 10 seconds after too many failures, resetting the counter. Only one delay
     * timer runs at a time. A preroll still pending while the stream is live and no break runs is
     * abandoned for content.
     */
    private synchronized void delayedStartLoadingNextCreative() {
        if(_delayTimer == null) {
            loadNextCreativeFailures = 0;
            _delayTimer = VVCountdownTimer.timerWithDuration(10f, new Function() {
                @Override
                public void call(Object... args) {
                    // Cleared before retrying because startLoadingNextCreative refuses to start
                    // while a delay timer exists.
                    _delayTimer = null;
                    startLoadingNextCreative();
                }
            });
            if(prerollAdBreak != null && vmap.isStreaming() && !inAdBreak()){
                returnToContent();
            }
        }
    }

    /**
     * Gate for creative loading. At most one load runs at a time, and none during a back-off
     * delay. adIsLoading stays set until a player buffers or a failure path clears it.
     */
    public synchronized void startLoadingNextCreative() {
        if(_shutdown)
            return;
        Log.i("VVMasterController startLoadingNextCreative() called! adIsLoading: " + adIsLoading);
        if(!adIsLoading && _delayTimer == null) {
            adIsLoading = true;
            loadNextCreative();
            indexNextCreativeToLoad++;  // Only incremented if not already loading
        }
    }

    /**
     * Fetches a fresh VAST for the break at loadingAdBreakIndex with up to VAST_RETRIES attempts,
     * then loads the next creative's resources under indexNextCreativeToLoad. Past the last break,
     * live content wraps to 0 and other content stops loading. Non-pool breaks advance the index
     * after success or failure; pool breaks stay put so they are drawn from again. Failures retry
     * straight away until the count passes 4, so the fifth straight failure triggers the 10 second
     * back-off.
     */
    private synchronized void loadNextCreative() {
        if(_shutdown)
            return;
        if(loadingAdBreakIndex >= vmap.getAdBreaks().size()) {
            if(isLiveContent() && vmap.getAdBreaks().size() > 0 ) {
                loadingAdBreakIndex = 0;
            }
            else {
                adIsLoading = false;
                return;
            }
        }
        final VVAdBreak adBreak = vmap.getAdBreaks().get(loadingAdBreakIndex);
        Log.i("VVMasterController loadNextCreative preroll=%s loadingAdBreakIndex=%d", adBreak.isPreroll() + "", loadingAdBreakIndex);
        adBreak.freshVast(new Function() {
            @Override
            public void call(Object... args) {
                // Missing arguments count as a failed VAST load.
                boolean success = args == null ? false : (boolean)args[0];
                if(success) {
                    currentLoadingVast = adBreak.getVast();
                    VVCreative creative = currentLoadingVast.getNextCreative();
                    if(creative == null) {
                        success = false;
                    }
                    else if(!loadResourcesForCreative(creative, adBreak, indexNextCreativeToLoad)) {
                        Log.e("loadNextCreative loadResourcesForCreative failed");
                        success = false;
                    }
                    else if(!adBreak.isPoolSource()) {
                        loadingAdBreakIndex++;
                    }
                }
                // A shutdown during the VAST fetch stops here, before any retry is started.
                if(_shutdown)
                    return;
                if(!success) {
                    Log.i("VVMasterController loadNextCreative failed VAST file");
                    if(!adBreak.isPoolSource()) {
                        loadingAdBreakIndex++;
                    }
                    loadNextCreativeFailures++;
                    if(loadNextCreativeFailures > CREATIVES_NOT_AVAILABLE_LIMIT) {
                        Log.i("VVMasterController loadNextCreative greater than CREATIVES_NOT_AVAILABLE_LIMIT");
                        adIsLoading = false;
                        indexNextCreativeToLoad++;
                        delayedStartLoadingNextCreative();
                    } else {
                        loadNextCreative();
                    }
                }
            }
        }, VAST_RETRIES);
    }

    /**
     * Replaces a creative that could not load. It tries the creative's own fallback, then the
     * VAST-level one, reusing the same index so the ref is overwritten. With no fallback, it drops
     * the ref and any pack at that index and moves on to the next creative. An index with no ref
     * is ignored.
     */
    public synchronized void startLoadingFallbackCreativeForCreativeIndexNumber(int creativeIndex) {
        if(_shutdown)
            return;

        Map<String, Object> ref = (Map<String, Object>)loadingCreativeRefs.get(creativeIndex);
        if(ref == null)
            return;

        VVCreative failedCreative = (VVCreative)ref.get("creative");
        VVCreative fallbackCreative = failedCreative.fallbackCreative();
        VVAdBreak adBreak = (VVAdBreak)ref.get("adBreak");
        if(fallbackCreative == null) {
            fallbackCreative = adBreak.getVast().fallbackCreative();
        }
        if(fallbackCreative != null) {
            loadResourcesForCreative(fallbackCreative, adBreak, creativeIndex);
        }
        else {
            int refCount = loadingCreativeRefs.size();
            loadingCreativeRefs.remove(creativeIndex);
            if(refCount == loadingCreativeRefs.size()) {
                Log.i("Failed to remove creative ref");
            }
            int packCount = loadedCreativePacks.size();
            loadedCreativePacks.remove(creativeIndex);
            if(packCount == loadedCreativePacks.size()) {
                Log.i("Failed to remove creative pack");
            }
            startLoadingNextCreative();
        }
    }

    /**
     * Accepts only the index right after the last linked one; with lastProcessedCreativeIndex at
     * 3, only 4 returns true.
     */
    public synchronized boolean readyToProcessIndex(int creativeIndex) {
        if(_shutdown)
            return false;
        int nextCreativeIndexToProcess = lastProcessedCreativeIndex + 1;
        if(creativeIndex == nextCreativeIndexToProcess) {
            return true;
        }
        return false;
    }

    /**
     * The key must have an entry in loadingAssetRefs. Its ref is removed after the fallback is
     * started.
     */
    public synchronized void startLoadingFallbackCreativeForKey(Object key) {
        if(_shutdown)
            return;
        int creativeIndex = (int)loadingAssetRefs.get(key).get("index");
        startLoadingFallbackCreativeForCreativeIndexNumber(creativeIndex);
        int assetRefCount = loadingAssetRefs.size();
        loadingAssetRefs.remove(key);
        if(assetRefCount == loadingAssetRefs.size()) {
            Log.i("Failed to remove asset ref");
        }
    }

    /**
     * Iterates a snapshot of the keys and returns the duration of the last pack found holding this
     * player, or 0 when none does.
     */
    public float getCreativeDuration(VVBasicPlayer player) {
        float duration = 0;
        Integer[] indexes = new Integer[loadedCreativePacks.keySet().size()];
        loadedCreativePacks.keySet().toArray(indexes);
        for(Integer index : indexes) {
            if(loadedCreativePacks.get(index) != null && loadedCreativePacks.get(index).player() == player) {
                duration = loadedCreativePacks.get(index).creativeDuration();
            }
        }
        return duration;
    }

    /**
     * Called when a player finishes initial buffering, with e set on failure. A content failure
     * goes to the player controller. An ad failure drops that player, counts a failure, hands back
     * its unused index and loads again. On success, streaming VOD content gets offset observers
     * for its pool breaks before playerPrerolled takes over.
     */
    @Override
    public synchronized void bufferCompleteWithError(VVBasicPlayer player, Exception e) {
        if(_shutdown) {
            if(player != null)
                player.cancel();
            return;
        }
        Log.i("bufferCompleteWithError p=(%s)", player+"");
        if (e != null) {
            Log.i("bufferCompleteWithError msg: " + e.getMessage());
            if (player == contentPlayer) {
                _playerController.contentPreloadDidFinishWithError(e);
            } else {
                adIsLoading = false;
                removeBufferedAds(player);
                loadNextCreativeFailures ++;
                indexNextCreativeToLoad--; // We didn't use the current index yet
                startLoadingNextCreative();
            }
        } else {
            if(player == contentPlayer && vmap.isStreaming()) {
                if (vmap.eventHandler() != null)
                    vmap.eventHandler().setPlayer(player);
                for(final VVAdBreak poolBreak : vmap.getAdBreaks()) {
                    // Only non-live pool midrolls are triggered by playback position; live breaks
                    // come from timed metadata instead.
                    if(!poolBreak.isPreroll() && poolBreak.isPoolSource() && !isLiveContent()) {
                        float offset = poolBreak.contentOffset();
                        if(offset < 0) {
                            Log.i("ERROR: NEGATIVE CONTENTOFFSET");
                            offset = Float.POSITIVE_INFINITY;
                        }
                        // Seconds to microseconds, so an offset of 30 becomes 30,000,000.
                        final long o = (long)(offset*1000.0f*1000.0f);
                        Log.i("VVMasterController ADBREAK OFFSET: " + offset);
                        contentPlayer.addOffsetObserver(offset, new Function() {
                            @Override
                            public void call(Object... args) {
                                Log.i("VVMasterController offsetObserver FIRED offset=[%d]", o);
                                // The observer replays the position as a jump landing on the
                                // break, so contentPlayerItemJumped runs the break.
                                contentPlayerItemJumped(o, (long)(o + poolBreak.contentSkip()));
                            }
                        });
                    }
                }
            }
            playerPrerolled(player);
        }
    }

    /**
     * Content ending goes to contentPlayerDidReachEnd. An ad ending with an error drops that
     * player, counts a failure and loads again. A clean ad end moves to a new index and loads more
     * only when creativesReady reports too little.
     */
    @Override
    public synchronized void playerReachedEndWithError(VVBasicPlayer player, Exception e) {
        Log.i("VVMasterController playerReachedEndWithError player="+player);
        if(player == null)
            return;
        if(player == contentPlayer) {
            contentPlayerDidReachEnd();
        } else if (e != null) {
            if (_playerController.getActivePlayer() == player) {
                _playerController.setActivePlayer(null);
            }
            removeBufferedAds(player);
            loadNextCreativeFailures ++;
            startLoadingNextCreative();
        } else {
            if (!creativesReady()) {
                indexNextCreativeToLoad ++;
                startLoadingNextCreative();
            }
        }
    }

    /**
     * Reacts only to the content player. Outside a break, and unless a resume-triggered refresh is
     * running, content is muted and the stopped state shown. The text depends on whether a
     * stream-end warning came first. The stall flag is set even during a break, so returnToContent
     * can re-apply it later.
     */
    @Override
    public synchronized void playerStalledWithError(VVBasicPlayer player, Exception e) {
        Log.i("VVMasterController playerStalledWithError player="+player);
        if(contentPlayer == null || player != contentPlayer)
            return;
        if (!_resumeStream && !inAdBreak()) {
            contentPlayer.setMuted(true);
            if (_streamEndWarning) {
                setStreamStopped(true);
            } else {
                setStreamStopped(true, "Technical difficulties, please stand by.");
            }
        }
        Log.i("VVMasterController playerStalledWithError() setting _streamStalled=true");
        _streamStalled = true;
    }

    /**
     * Clears the stall and stopped flags, restarts buffering accounting and the heartbeat, and
     * puts content back on screen unless a break is running.
     */
    @Override
    public synchronized void playerRecoveredFromStall(VVBasicPlayer player) {
        Log.i("VVMasterController playerRecoveredFromStall player="+player);
        if(contentPlayer == null || player != contentPlayer)
            return;
        Log.i("VVMasterController playerRecoveredFromStall() setting _streamStalled=false");
        _streamStalled = false;
        _streamStopped = false;
        bufferingStart = System.currentTimeMillis();
        timeSpentBuffering = 0;
        if(kinesisHeartbeat != null) {
            kinesisHeartbeat.resume();
        }
        _streamEndWarning = false;
        if(!inAdBreak()) {
            _playerController.hideMessages();
            _playerController.setActivePlayer(contentPlayer);
        }
    }

    /**
     * Tracks content buffering time only. A start at 1000 ms and an end at 4000 ms add 3000 ms;
     * repeated starts keep the first time.
     */
    @Override
    public synchronized void playerBuffering(VVBasicPlayer player, boolean buffering) {
        if(player == contentPlayer) {
            Log.i("VVMasterController playerBuffering CONTENT buffering=[%s]", buffering);
            if(buffering) {
                if(bufferingStart == -1)
                    bufferingStart = System.currentTimeMillis();
            }
            else {
                if(bufferingStart != -1) {
                    timeSpentBuffering += (System.currentTimeMillis() - bufferingStart);
                    bufferingStart = -1;
                }
            }
        }
    }

    /**
     * Handles countdown metadata from the stream, or a built payload with a null player. Content
     * player metadata is ignored for non-live content. adBreakStart schedules a break after
     * "offset" seconds for "duration". adBreakEnd re-times the break to end in "offset" seconds.
     * streamStart and streamEnd switch the stopped state.
     */
    @Override
    public synchronized void timedMetaData(VVBasicPlayer player, JSONObject payload) {
        Log.i("payload: " + payload);
        if(player == contentPlayer && !isLiveContent()) {
            return;
        }
        if(payload != null && payload.has("type") && payload.optString("type").equalsIgnoreCase("countdown")) {
            // A missing field reads as NaN from optDouble.
            final float offset = (float)payload.optDouble("offset");
            if(payload.optString("event").equalsIgnoreCase("adBreakStart")) {
                // A break already running ignores further start events.
                if(VVVmapInAdBreak) {
                    return;
                }
                if(payload.has("forced")){
                    if(payload.optString("forced").equalsIgnoreCase("true")){
                        ForcedAdBreak = true;
                    }
                    else{
                        ForcedAdBreak = false;
                    }
                }
                else {
                    ForcedAdBreak = false;
                }
                final float duration = (float)payload.optDouble("duration");
                // Loading is kicked only when no creative is in flight and loaded ads are short.
                if(loadingCreativeRefs.size() == 0 && !creativesReady()) {
                    startLoadingNextCreative();
                }
                Log.i("VVMasterController ********* OFFSET: %f DURATION: %f FORCED: %b *********" , offset, duration, ForcedAdBreak);
                // A new start timer replaces the old one only when it fires over 2 seconds sooner.
                // With 10 seconds left, an offset of 5 replaces it, while an offset of 9 keeps it.
                boolean makeTimer = _adBreakStartTimer == null || (_adBreakStartTimer.remainingTime() - offset) > ADBREAK_EXTENSION_LIMIT;
                if(makeTimer) {
                    destroyTimer(_adBreakStartTimer);
                    _adBreakStartTimer = null;
                    _adBreakStartTimer = VVCountdownTimer.timerWithDuration(offset, new Function() {
                        @Override
                        public void call(Object... args) {
                            adBreakStart(duration);
                        }
                    });
                }
            }
            else if(payload.optString("event").equalsIgnoreCase("adBreakEnd")) {
                Log.i("VVMasterController ********* OFFSET: %f *********" , offset);
                // Passing the offset as a duration re-times the end timer. With 20 seconds left in
                // a break and an offset of 5, the gap of 15 exceeds the limit, so a 5 second timer
                // replaces it.
                adBreakStart(offset);
            }
            else if(payload.optString("event").equalsIgnoreCase("streamStart")) {
                Log.i("VVMasterController ********* STREAM START *********" );
                if(_streamStopped) {
                    Log.i("VVMasterController timedMetaData() setting _streamStalled=false");
                    _streamStalled = false;
                    setStreamStopped(false);
                }
            }
            else if(payload.optString("event").equalsIgnoreCase("streamEnd")) {
                Log.i("VVMasterController ********* STREAM END *********" );
                // The end event only records a warning; the stall that follows shows the stopped
                // message.
                if(!_streamStopped) {
                    warnStreamEnd();
                }
            }
        }
    }

    /**
     * Uses the default broadcaster-stopped text.
     */
    public boolean setStreamStopped(boolean stopped) {
        return setStreamStopped(stopped, "Broadcaster has stopped the stream");
    }

    /**
     * Records the stopped flag and updates the screen, returning false when a break is running
     * because returnToContent re-applies the state afterward. Stopping halts the heartbeat, shows
     * the splash and message, and cancels any pending break start. Restarting needs a content
     * player; it restarts buffering accounting, unmutes and resumes content.
     */
    public boolean setStreamStopped(boolean stopped, String msg) {
        _streamStopped = stopped;
        if(inAdBreak()) {
            Log.i("VVMasterController setStreamStopped inAdBreak");
            return false;
        }
        if(stopped) {
            if(kinesisHeartbeat != null) {
                kinesisHeartbeat.stop();
            }
            _playerController.showSpinner(false);
            _playerController.setActivePlayer(null);
            _playerController.showSplash(poster());
            _playerController.displayMessage(msg);
            destroyTimer(_adBreakStartTimer);
            _adBreakStartTimer = null;
            return true;
        }
        bufferingStart = System.currentTimeMillis();
        timeSpentBuffering = 0;
        if(kinesisHeartbeat != null) {
            kinesisHeartbeat.resume();
        }
        _streamEndWarning = false;
        contentPlayer.setMuted(false);
        _playerController.setActivePlayer(contentPlayer);
        resume();
        _playerController.hideMessages();
        return true;
    }

    /**
     * Sets a flag only; the next stall uses it to pick its message, and recovery or restart clears
     * it.
     */
    private void warnStreamEnd() {
        Log.i("VVMasterController !!! Stream end warning received !!!");
        _streamEndWarning = true;
    }

    /**
     * Takes over a player that has finished buffering. Content is registered, marked ready and
     * wired to analytics. It is then held paused for a pending preroll, or shown and resumed when
     * autoplay or live content asks for it. An ad player becomes a creative pack under its
     * creative index and is linked into play order. A preroll creative starts the preroll break.
     */
    public synchronized void playerPrerolled(VVBasicPlayer player) {
        if(_shutdown) {
            Log.i("VVMasterController playerPrerolled() cancelling player=[%s]", player + "");
            player.cancel();
            return;
        }
        if(bufferingPlayers.contains(player)) {
            bufferingPlayers.remove(player);
        }
        VVBuffering.markEndFor(player);
        // A player buffering during a VMAP refresh is cancelled, and adIsLoading is cleared so
        // loading can restart afterward.
        if(!vmapLoaded) {
            Log.e("VVMasterController playerPrerolled VMAP not loaded -- bailing");
            adIsLoading = false;
            player.cancel();
            return;
        }
        if(player == contentPlayer) {
            Log.i("VVMasterController **** CONTENT PREROLLED ****");
            _playerController.setContentPlayer(player);
            VVCreativePack.setContentPlayer(player);
            contentReady = true;
            setupKinesis();
            Log.i("VVMasterController playerPrerolled inAdBreak=%s prerollAdBreak=%s", inAdBreak() + "", prerollAdBreak + "");
            if(prerollAdBreak != null) {
                contentPlayer.setAutoPlay(false);
                contentPlayer.pause();
            } else {
                if(!inAdBreak()) {
                    _playerController.setActivePlayer(player);
                    if(autoPlay || isLiveContent()) {
                        resume();
                    }
                }
            }
        }
        else if(player != null) {
            adIsLoading = false;
            // Players whose refs were already removed, such as by removeBufferedAds, are ignored.
            if(loadingAssetRefs.get(player) == null)
                return;
            int creativeIndex = (int)loadingAssetRefs.get(player).get("index");
            if(creativeIndex > maxBufferedIndex) {
                maxBufferedIndex = creativeIndex;
            }
            Map<String, Object> ref = (Map<String, Object>)loadingCreativeRefs.get(creativeIndex);
            if(ref == null)
                return;
            VVBaseResource resource = (VVBaseResource)loadingAssetRefs.get(player).get("resource");
            VVAdBreak adBreak = (VVAdBreak)ref.get("adBreak");
            VVCreativePack pack = loadedCreativePacks.get(creativeIndex);
            Log.i("VVMasterController **** AD PLAYER PREROLLED index=[%d] adBreak=[%s] pack=[%s] ****", creativeIndex, adBreak + "", pack + "");
            // A second resource for the same creative joins the existing pack instead of making a
            // new one.
            if(pack == null) {
                pack = VVCreativePack.creativePackForAdBreak(adBreak, resource, player, this);
                loadedCreativePacks.put(creativeIndex, pack);
            } else {
                pack.addResource(resource, player);
            }
            loadingAssetRefs.remove(player);
            resource.eventHandler().setPlayer(player, pack.creativeDuration());
            loadingCreativeRefs.remove(creativeIndex);
            indexNextCreativeToLoad++;
            // Non-pool packs play in index order. If 3 arrives after 4 and 5 with
            // lastProcessedCreativeIndex at 2, the loop links 3 to 2, 4 to 3 and 5 to 4, leaving
            // it at 5. A pack arriving out of order is left unlinked until the missing index
            // arrives. Pool packs are not linked and are drawn by remaining time instead.
            if(readyToProcessIndex(creativeIndex) && !pack.adBreak().isPoolSource()) {
                // Chain every buffered pack from this index on to the pack before it
                VVCreativePack lastPack = loadedCreativePacks.get(lastProcessedCreativeIndex);
                for(int index = creativeIndex; index <= maxBufferedIndex; index++) {
                    pack = loadedCreativePacks.get(index);
                    if(pack != null) {
                        pack.setPreviousCreativePack(lastPack);
                        lastProcessedCreativeIndex = index;
                        lastPack = pack;
                    }
                    else {
                        Log.e("ERROR!!! no pack AND not abandoned! Should not happen!!!");
                    }
                }
            }
            else if (!adBreak.isPoolSource())
            {
                pack.setPreviousCreativePack(null);
            }
            // The first buffered preroll creative starts the preroll break; playPrerollAdBreak
            // ignores the call if a break timer already runs.
            if(adBreak.isPreroll()) {
                prerollAdBreakLoading = false;
                playPrerollAdBreak();
            }
        }
    }

    /**
     * True means loading may pause. That holds after too many failures, for a loaded VMAP without
     * breaks, or when loadedPacksAreNotSufficient is false. When it is true, the answer comes from
     * readyToPlayPack's duration check.
     */
    private boolean creativesReady() {
        if(loadNextCreativeFailures > CREATIVES_NOT_AVAILABLE_LIMIT) {
            ;
        }
        else if(vmapLoaded && vmap != null && vmap.getAdBreaks().size() == 0 ) {
            ;
        } else if(loadedPacksAreNotSufficient()) {
            return readyToPlayPack();
        }
        Log.i("creativesReady not checking readyToPlayPack()");
        return true;
    }

    /**
     * True when loaded ad seconds cover the estimated buffering plus latency. For example, 30
     * seconds of ads against 8 + 2 passes, while 5 seconds does not.
     */
    private boolean readyToPlayPack() {
        float durationOfLoadedAds = durationOfLoadedPacks();
        float bufferingRequired = (float)(VVBuffering.bufferingEstimate() + VVLatency.latencyEstimate());
        Log.i("VVMasterController BUFFERING=["+bufferingRequired+"] DURATION_OF_ADS=["+durationOfLoadedAds+"]");
        if(durationOfLoadedAds == 0 && bufferingRequired == 0)
            return true;
        if(durationOfLoadedAds >= bufferingRequired)
            return true;
        return false;
    }

    /**
     * Plays content only once it has buffered and no break or extension is running.
     */
    public synchronized void startPlayerIfReady() {
        if(_shutdown)
            return;
        if(contentReady && !inAdBreak()) {
            Log.i("VVMasterController startPlayerIfReady() starting");
            _playerController.setActivePlayer(contentPlayer);
            resume();
        }
        else {
            Log.i("VVMasterController startPlayerIfReady() not ready to start");
        }
    }

    /**
     * In count-based preroll mode each creative gets a fixed 3 second slot. Otherwise this is the
     * break timer's remaining time, or 0 with no break.
     */
    public float adBreakTimeRemaining() {
        if(prerollAdBreak != null  && numPrerolls > -1) {
            return 3f;
        }
        if(_adBreakEndTimer != null) {
            return _adBreakEndTimer.remainingTime();
        }
        return 0f;
    }

    /**
     * Used when a preroll ends while the broadcast is not streaming. It resets the preroll count,
     * ends the break, shows the not-streaming splash, and schedules the preroll to play again
     * after timeBetweenPrerolls seconds.
     */
    private void delayPreroll() {
        if(_shutdown)
            return;
        currentPreroll = 1;
        Log.i("VVMasterController delayPreroll setting BreakExtension to false");
        BreakExtension = false;
        adBreakEnd();
        _playerController.setActivePlayer(null);
        _playerController.showSplash(poster());
        _playerController.displayMessage("Broadcaster is not currently streaming");
        Log.i("VVMasterController Next pre-roll in %f seconds", timeBetweenPrerolls);
        destroyTimer(_adBreakStartTimer);
        _adBreakStartTimer = null;
        _adBreakStartTimer = VVCountdownTimer.timerWithDuration(timeBetweenPrerolls, new Function() {
            @Override
            public void call(Object... args) {
                playPrerollAdBreak();
            }
        });
    }

    public boolean prerollPlaying() {
        return prerollAdBreak != null;
    }

    /**
     * Starts the preroll break unless its first creative is still loading or a break timer already
     * runs. Count mode uses a 3 second break; duration mode uses the break's own length.
     */
    public void playPrerollAdBreak() {
        _playerController.hideMessages();
        _playerController.hideSplash();
        if(prerollAdBreakLoading || _adBreakEndTimer != null)
            return;
        if(prerollAdBreak != null) {
            if(numPrerolls > -1) {
                adBreakStart(3f);
            }
            else {
                adBreakStart(prerollAdBreak.breakDuration());
            }
        }
    }

    /**
     * Pauses content and any separate active ad, and stops both break timers so break time does
     * not run down while paused.
     */
    public synchronized void pause() {
        Log.i("VVMasterController pause()");
        if(_shutdown)
            return;
        if(contentPlayer != null) {
            contentPlayer.pause();
        }
        if(_playerController.getActivePlayer() != contentPlayer && _playerController.getActivePlayer() != null) {
            _playerController.getActivePlayer().pause();
        }
        if(_adBreakStartTimer != null) {
            _adBreakStartTimer.stop();
        }
        if(_adBreakEndTimer != null) {
            _adBreakEndTimer.stop();
        }
    }

    /**
     * Restarts playback. A stopped or stalled stream is reset by refreshing the VMAP, with
     * _resumeStream set so prepareToPlay resumes again later. During a break, live content keeps
     * playing beside the ad except in forced or preroll breaks. Outside a break, the active player
     * plays. Paused break timers resume at the end.
     */
    public synchronized void resume() {
        Log.i("VVMasterController resume()");
        if(_shutdown || _resumeStream)
            return;
        VVBasicPlayer activePlayer = _playerController.getActivePlayer();
        Log.i("VVMasterController resume() contentPlayer=%s activePlayer=%s", contentPlayer ,activePlayer);
        if(_streamStopped || _streamStalled) {
            Log.i("VVMasterController resume() setting _streamStalled=false");
            _streamStopped = false;
            _streamStalled = false;
            _streamEndWarning = false;
            _resumeStream = true;
            _playerController.showSpinner(false);
            refreshVMAP(null);
        }
        if(inAdBreak()) {
            Log.i("VVMasterController resume() inAdBreak()");
            if(contentPlayer != null && isLiveContent() && !ForcedAdBreak && prerollAdBreak == null) {
                contentPlayer.play();
            }
            if(activePlayer != null && activePlayer != contentPlayer) {
                activePlayer.play();
            }
        }
        else {
            if(contentPlayer != null && activePlayer == contentPlayer) {
                Log.i("VVMasterController resume() contentPlayer is active");
                _playerController.hideMessages();
                _playerController.checkAudioOnlyToggle();
                contentPlayer.play();
            }
            else if(activePlayer != null) {
                Log.i("VVMasterController resume() activePlayer.play()");
                activePlayer.play();
                _playerController.checkAudioOnlyToggle();
            }
        }
        if(_adBreakStartTimer != null) {
            _adBreakStartTimer.resume();
        }
        if(_adBreakEndTimer != null) {
            _adBreakEndTimer.resume();
        }
    }

    /**
     * Sum of creative durations across every loaded pack, in seconds.
     */
    public synchronized float durationOfLoadedPacks() {
        float d = 0;
        for(VVCreativePack pack : loadedCreativePacks.values()) {
            d += pack.creativeDuration();
        }
        return d;
    }

    /**
     * True asks for readiness checking in creativesReady. That happens when not streaming, once
     * prerolls have played, while more count-based prerolls are due, or when loaded ads fall 2
     * seconds short of the remaining break. With 40 seconds left, 30 loaded seconds give 30 < 38,
     * so true.
     */
    private boolean loadedPacksAreNotSufficient() {
        boolean streaming = vmap != null ? vmap.isStreaming() : false;
        Log.i("VVMasterController loadedPacksAreNotSufficient: streaming=[%s] prerollsPlayed=[%s] needMore=[%s] durationofLoadedPacks()=[%f] adBreakTimeRemaining()=[%f]", streaming, prerollsPlayed , numPrerolls > 0 && currentPreroll < numPrerolls, durationOfLoadedPacks(), adBreakTimeRemaining());
        return !streaming || prerollsPlayed || (numPrerolls > 0 && currentPreroll < numPrerolls) || durationOfLoadedPacks() < adBreakTimeRemaining() - ADBREAK_EXTENSION_LIMIT;
    }

    /**
     * Plays the next ad. Linked packs follow their chain from the given pack. When the chain ends,
     * or for pool breaks, a pack is drawn for the remaining break time. Returns true when an ad
     * started. Live midrolls also cap the content stream while ads play. With no ad, it shows the
     * splash and an ads-unavailable message and returns false.
     */
    private synchronized boolean playNextAd(VVCreativePack pack) {
        Log.i("VVMasterController playNextAd()");
        if (pack != null && !pack.adBreak().isPoolSource()){
            pack = pack.nextCreativePack();
        }
        if(pack == null || pack.adBreak().isPoolSource()) {
            pack = nextPackForRemainingAdTime(adBreakTimeRemaining());
        }
        if(pack != null && pack.player() != null) {
            Log.i("VVMasterController playNextAd got an AD!");
            _playerController.hideMessages();
            _playerController.hideSplash();
            currentCreativePack = pack;
            _playerController.setActivePlayer(pack.player());
            pack.player().play();
            if(!isLiveContent() || prerollAdBreak != null) {
                return true;
            }
            else {
                // Cap the content stream at the last non-audio stream while ads play
                FFmpegStreamInfo[] infos = contentPlayer != null ? contentPlayer.getStreamsInfo() : null;
                // The scan runs from the last stream back and stops at the first one not marked
                // AUDIO. For streams listed as low, high and AUDIO, the cap is high's stream
                // number.
                if (infos != null && infos.length > 1) {
                    for (int index = infos.length - 1; index >= 0; index--) {
                        String quality = (String) infos[index].getMetadata().get("quality");

                        if (quality.equalsIgnoreCase("AUDIO")) {
                            continue;
                        } else {
                            contentPlayer.setMaxStreamIndex(infos[index].getStreamNumber());
                            return true;
                        }
                    }
                }
                return true;
            }
        } else {
            Log.i("VVMasterController playNextAd didn't get an AD!");
            currentCreativePack = null;
            _playerController.showSplash(splash());
            _playerController.setActivePlayer(null);
            _playerController.displayMessage("Ads not available\nProgram will resume shortly");
            return false;
        }
    }

    /**
     * Ends the break and its timers and restores the full live stream range. Leaving a preroll
     * removes that break, resets ad buffering and loading, and starts content if autoplay is on.
     * Otherwise the first matching state wins: ended content, a stall, a stop, live or pre-seek
     * playback, and finally just making content the active player.
     */
    private synchronized void returnToContent() {
        VVVmapInAdBreak = false;
        Log.i("VVMasterController returnToContent setting BreakExtension to false");
        BreakExtension = false;
        prerollsPlayed = true;
        destroyTimer(_adBreakStartTimer);
        _adBreakStartTimer = null;
        destroyTimer(_adBreakEndTimer);
        _adBreakEndTimer = null;
        if(isLiveContent() && contentPlayer != null && contentPlayer.getStreamsInfo() != null) {
            contentPlayer.setMaxStreamIndex(contentPlayer.getStreamsInfo().length - 1);
            Log.i("VVMasterController returnToContent setMaxStreamIndex(%d)", contentPlayer.getStreamsInfo().length - 1);
        }
        if(prerollAdBreak != null) {
            Log.i("VVMasterController returnToContent() prerollAdBreak");
            vmap.getAdBreaks().remove(prerollAdBreak);
            // Removing the preroll shifts later breaks down one place, so the loading position
            // follows; 2 becomes 1.
            if(loadingAdBreakIndex > 0)
                loadingAdBreakIndex--;
            prerollAdBreak = null;
            removeBufferedAds(null);
            destroyTimer(_delayTimer);
            _delayTimer = null;
            startLoadingNextCreative();
            if(autoPlay) {
                if(contentPlayer != null)
                    contentPlayer.setAutoPlay(true);
                if(!contentReady && vmap.isStreaming()) {
                    _playerController.setActivePlayer(null);
                    _playerController.showSpinner(true);
                }
                startPlayerIfReady();
            }
        }
        else if(ContentEnded) {
            Log.i("VVMasterController returnToContent() ContentEnded");
            contentPlayerDidReachEnd();
        }
        else if(_streamStalled) {
            Log.i("VVMasterController returnToContent() streamStalled");
            playerStalledWithError(contentPlayer, null);
        }
        else if(_streamStopped) {
            Log.i("VVMasterController returnToContent() streamStopped");
            setStreamStopped(true);
        }
        else if(isLiveContent() || preSeekPlaying) {
            Log.i("VVMasterController returnToContent() Live || preSeekPlaying");
            startPlayerIfReady();
        }
        else {
            Log.i("VVMasterController returnToContent() nothing special... just returning");
            _playerController.setActivePlayer(contentPlayer);
        }
    }

    /**
     * Called when a pack finishes playing. A repeat callback for the same player is ignored.
     * Non-pool packs leave the loaded map, while pool packs stay for reuse. Prerolls continue by
     * count or by remaining time, then return to content, or wait when not streaming. Midrolls
     * under extension keep playing only while a seek runs; otherwise they continue while 2 or more
     * seconds remain.
     */
    public synchronized void finishedCreativePack(VVCreativePack pack) {
        if(pack.player() == lastFinishedCreativePackPlayer) {
            Log.i("VVMasterController finishedCreativePack double player bug happened at the end of pack=[%s] player=[%s]", pack + "", pack.player() + "");
            return;
        }
        lastFinishedCreativePackPlayer = pack.player();
        lastFinishedCreativePackPlayer.cancel();
        if(!pack.adBreak().isPoolSource())
            removeFromLoadedCreativePacks(pack);

        if(prerollAdBreak != null) {
            if(numPrerolls > -1) {
                Log.i("VVMasterController finishedCreativePack() -- by Count");
                // With numPrerolls at 2, the first finish makes currentPreroll 2 and plays
                // another; the second makes it 3 and leaves.
                if(++currentPreroll <= numPrerolls && creativesReady()) {
                    Log.i("VVMasterController finishedCreativePack() -- currentPreroll <= numPreroll && creativesReady");
                    playNextAd(pack);
                }
                else {
                    Log.i("VVMasterController currentPreroll: %d, numPrerolls: %d, creativesReady: %s, streaming: %s", currentPreroll, numPrerolls, creativesReady() + "", vmap.isStreaming() + "");
                    if(vmap.isStreaming()) {
                        returnToContent();
                    } else {
                        delayPreroll();
                    }
                }
            }
            else {
                Log.i("VVMasterController finishedCreativePack() -- by Duration");
                if(!BreakExtension && creativesReady()) {
                    Log.i("VVMasterController finishedCreativePack() -- !BreakExtension && creativesReady");
                    if(adBreakTimeRemaining() >= ADBREAK_EXTENSION_LIMIT) {
                        Log.i("VVMasterController finishedCreativePack() -- %f >= %f", adBreakTimeRemaining(), ADBREAK_EXTENSION_LIMIT);
                        playNextAd(pack);
                    }
                    else {
                        Log.i("VVMasterController finishedCreativePack() -- %f < %f", adBreakTimeRemaining(), ADBREAK_EXTENSION_LIMIT);
                        if(vmap.isStreaming()) {
                            returnToContent();
                        } else {
                            delayPreroll();
                        }
                    }
                }
                else {
                    Log.i("VVMasterController currentPreroll: %d, numPrerolls: %d, creativesReady: %s, streaming: %s", currentPreroll, numPrerolls, creativesReady() + "", vmap.isStreaming() + "");
                    if(vmap.isStreaming()) {
                        returnToContent();
                    } else {
                        delayPreroll();
                    }
                }
            }
        }
        else {
            Log.i("VVMasterController finishedCreativePack() -- in Midroll");
            if(BreakExtension) {
                Log.i("VVMasterController finishedCreativePack() -- BreakExtension");
                if(JumpComplete) {
                    Log.i("VVMasterController finishedCreativePack() -- JumpComplete");
                    if(pack.adBreak().eventHandler() != null) {
                        pack.adBreak().eventHandler().reportEvent(VVTrackingType.AdBreakEnd);
                    }
                    returnToContent();
                }
                else {
                    Log.i("VVMasterController finishedCreativePack() -- !JumpComplete");
                    playNextAd(pack);
                }
            } else {
                Log.i("VVMasterController finishedCreativePack() -- !BreakExtension");
                if(adBreakTimeRemaining() < ADBREAK_EXTENSION_LIMIT) {
                    Log.i("VVMasterController finishedCreativePack() -- %f < %f", adBreakTimeRemaining(), ADBREAK_EXTENSION_LIMIT);
                    // return to content
                    returnToContent();
                }
                else {
                    Log.i("VVMasterController finishedCreativePack() -- %f >= %f", adBreakTimeRemaining(), ADBREAK_EXTENSION_LIMIT);
                    playNextAd(pack);
                }
            }
        }
    }

    /**
     * Handles a content jump given in microseconds, from a user seek or a break offset observer. A
     * forward jump over a break runs that break. A landing inside a break's skip window snaps to
     * the window's end. Passing the end targets a postroll. A backward jump over a break reloads
     * its ads. Finally the player seeks, or finishes at once when nothing moved.
     */
    public synchronized void contentPlayerItemJumped(long fromUs, long toUs) {
        // Microseconds to seconds: 45,000,000 becomes 45.0.
        float fromSec = ((fromUs / 1000.0f) / 1000.0f);
        float toSec = ((toUs / 1000.0f) / 1000.0f);

        Log.i("VVMasterController contentPlayerItemJumped from=[%f] to=[%f]", fromSec, toSec);
        boolean backedOverBreak = false;
        VVAdBreak skippedAdBreak = null;
        VVAdBreak postRollAdBreak = null;
        if(_shutdown)
            return;
        for(VVAdBreak adbreak : vmap.getAdBreaks()) {
            Log.i("VVMasterController contentPlayerItemJumped adbreak.contentOffset()=[%f]", adbreak.contentOffset());
            // The first break whose offset lies between the start and target of the jump is the
            // one skipped.
            if(skippedAdBreak == null && fromSec <= adbreak.contentOffset() && toSec >= adbreak.contentOffset()) {
                skippedAdBreak = adbreak;
            }
            // With offset 60 and skip 10, any target from 59.75 to 70.25 snaps to 70.
            if(toSec >= adbreak.contentOffset() - .25 && toSec <= adbreak.contentOffset() + adbreak.contentSkip() + .25) {
                toSec = adbreak.contentOffset() + adbreak.contentSkip();
                break;
            }
        }

        if(toSec >= contentPlayer.getDuration()) {
            ContentEnded = true;
            toSec = contentPlayer.getDuration();
            int postRollAdBreakIndex = 0;
            // Searches from the end for a break placed at or after the content's end.
            for(int i = vmap.getAdBreaks().size() - 1; i >= 0; i--) {
                VVAdBreak adBreak = vmap.getAdBreaks().get(i);
                if(adBreak != null && adBreak.contentOffset() >= toSec) {
                    postRollAdBreak = adBreak;
                    postRollAdBreakIndex = i;
                    break;
                }
            }

            if(postRollAdBreak != null) {
                boolean postRollLoaded = false;
                for(VVCreativePack pack : loadedCreativePacks.values()) {
                    if (pack.adBreak() == postRollAdBreak) {
                        postRollLoaded = true;
                        break;
                    }
                }
                // A postroll that is not buffered yet restarts loading from its break, discarding
                // other buffered packs.
                if (!postRollLoaded) {
                    loadingAdBreakIndex = postRollAdBreakIndex;
                    currentLoadingVast = null;
                    for(VVCreativePack pack : loadedCreativePacks.values()) {
                        pack.player().cancel();
                    }
                    loadedCreativePacks.clear();
                    indexNextCreativeToLoad++;
                    startLoadingNextCreative();
                }
                skippedAdBreak = postRollAdBreak;
            }

            // The target stops 0.25 seconds short of the end.
            toSec -= 0.25f;
        }
        else if(fromSec > toSec) {
            ContentEnded = false;
            int i = 0;
            for(VVAdBreak adBreak : vmap.getAdBreaks()) {
                if(!adBreak.isPreroll()) {
                    // Jumping back from 100 to 20 over a break at 60 points loading at that break
                    // so its ads play again.
                    if(adBreak.contentOffset() >= toSec && adBreak.contentOffset() < fromSec) {
                        loadingAdBreakIndex = i;
                        currentLoadingVast = null;
                        backedOverBreak = true;
                        break;
                    }
                }
                i++;
            }
            if(backedOverBreak) {
                for(VVCreativePack pack : loadedCreativePacks.values()) {
                    pack.player().cancel();
                }
                loadedCreativePacks.clear();
                indexNextCreativeToLoad++;
                startLoadingNextCreative();
            }
        }
        preSeekPlaying = contentPlayer.playing();
        if(skippedAdBreak != null) {
            Log.i("VVMasterController contentPlayerItemJump() skippedAdBreak");
                Log.i("VVMasterController contentPlayerItemJump() skippedAdBreak.isPoolSource");
                Log.i("VVMasterController skippedAdBreak.breakDuration=[%f]", skippedAdBreak.breakDuration());
                // The fake adBreakEnd payload goes through timedMetaData to adBreakStart with the
                // break's full duration.
                sendFakeAdBreakEndMetaData(skippedAdBreak.breakDuration());
                _playerController.adBreakTimerUpdate();
            contentPlayer.pause();
        }
        float cTime = contentPlayer.getCurrentTime();
        // Targets are truncated to whole seconds, so 70.6 seeks to 70,000,000 microseconds.
        fromUs = ((long)(fromSec)) * 1000L * 1000L;
        toUs = ((long)(toSec)) * 1000L * 1000L;
        Log.i("starting jump. currentTime=[%f] from=[%f] to=[%f] duration=[%f]", cTime,  fromSec,  toSec, contentPlayer.getDuration() );
        JumpComplete = false;

        // For a postroll the content is reset instead of seeking, and the jump counts as finished.
        if(skippedAdBreak != null && postRollAdBreak == skippedAdBreak) {
            // Jumped past the end onto the postroll
            contentPlayer.reset();
            JumpComplete = true;
        } else if(fromSec == toSec) {
            Log.i("VVMasterController no need to seek calling jumpComplete()");
            jumpComplete();
        }
        else {
            contentPlayer.jumpToOffset(toUs, new Function() {
                @Override
                public void call(Object... args) {
                    Log.i("VVMasterController jumpComplete");
                    jumpComplete();
                }
            });
        }
    }

    /**
     * Builds a countdown adBreakEnd payload and passes it with a null player, which gets past
     * timedMetaData's filter for non-live content.
     */
    public void sendFakeAdBreakEndMetaData(float remaining){
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "countdown");
            payload.put("event","adBreakEnd");
            payload.put("offset", remaining);
        }catch(JSONException e){e.printStackTrace();}
        VVCreativePack previousPack = currentCreativePack;
        timedMetaData(null, payload);

    }

    /**
     * Marks the seek as finished and drops a break timer that has run out. Content restarts if it
     * was playing before the seek and no break runs. Otherwise the spinner hides unless the player
     * is still buffering.
     */
    public void jumpComplete() {
        JumpComplete = true;
        if(_adBreakEndTimer != null) {
            float time = _adBreakEndTimer.remainingTime();
            if(time <= 0) {
                destroyTimer(_adBreakEndTimer);
                _adBreakEndTimer = null;
            }
        }
        if(!inAdBreak() && _adBreakEndTimer == null && preSeekPlaying) {
            startPlayerIfReady();
        }
        else if(!preSeekPlaying && !contentPlayer.getState().equalsIgnoreCase("buffering")) {
            _playerController.showSpinner(false);
        }
    }

    public synchronized void contentPlayerDidReachEnd() {
        // Set before the break check so a break that ends later routes back here through
        // adBreakEnd or returnToContent.
        ContentEnded = true;
        if(inAdBreak() || _shutdown)
            return;
        boolean foundPostRoll = false;
        // For non-live content, a buffered pack placed at or after the end that opens its break
        // plays as a postroll.
        if(!isLiveContent()) {
            for(VVCreativePack pack : loadedCreativePacks.values()) {
                if(pack.contentOffset() >= contentPlayer.getDuration() && pack.firstInAdBreak()) {
                    foundPostRoll = true;
                    currentCreativePack = pack;
                    _playerController.setActivePlayer(pack.player());
                    pack.player().play();
                    startLoadingNextCreative();
                    break;
                }
            }
        }
        if(!foundPostRoll) {
            _playerController.contentFinishedWithError(null);
        }
    }

    /**
     * Picks at random among packs no longer than the limit plus 3 seconds, or returns null if none
     * fit. The pick takes Math.round(random * 100) modulo the candidate count, so with 3
     * candidates a roll of 47 gives position 2.
     */
    public synchronized VVCreativePack randomPackForDuration(float duration) {
        List<Integer> indexes = new ArrayList<Integer>();
        for(Integer index : loadedCreativePacks.keySet()) {
            if(loadedCreativePacks.get(index).creativeDuration() <= duration + 3.0f) {
                indexes.add(index);
            }
        }
        if(indexes.size() == 0) {
            return null;
        }
        else {
            int rand = (int)Math.round(Math.random() * 100);
            int index = indexes.get(rand % indexes.size());
            return loadedCreativePacks.get(index);
        }
    }

    /**
     * Chooses a pack for the remaining break. Under 2 seconds it returns null. Up to 5 random
     * draws try to avoid the ad that just finished, though a repeat can still come back. If
     * nothing fits and more than 2 seconds remain or a seek runs, packs up to 303 seconds are
     * allowed, extending the break. A chosen pack leaves the loaded map, and loading is topped up
     * when still short.
     */
    public synchronized VVCreativePack nextPackForRemainingAdTime(float duration) {
        Log.i("VVMasterController nextPackForRemainingAdTime duration=%f", duration);
        if(duration < 2)
            return null;
        VVCreativePack pack = null;
        for(int i = 0; i < 5; i++) {
            pack = randomPackForDuration(duration);
            if (pack != null && !pack.player().url().equalsIgnoreCase(lastFinishedCreativePackPlayer != null ? lastFinishedCreativePackPlayer.url() : "")) {
                break;
            }
        }
        if(pack != null) {
            if(loadedPacksAreNotSufficient()) {
                startLoadingNextCreative();
            }
            else {
                Log.i("VVMasterController nextPackForRemainingAdTime loadedPacksAreSufficient()");
            }
            removeFromLoadedCreativePacks(pack);
            Log.i("VVMasterController nextPackForRemainingAdTime(" + duration + ")=[" + pack.player().url() + "]");
            return pack;
        } else if(duration > 2 || !JumpComplete) {
            for(int i = 0; i < 5; i++) {
                pack = randomPackForDuration(300f);
                if (pack != null && !pack.player().url().equalsIgnoreCase(lastFinishedCreativePackPlayer != null ? lastFinishedCreativePackPlayer.url() : "")) {
                    break;
                }
            }
            if(pack != null) {
                if(loadedPacksAreNotSufficient()) {
                    startLoadingNextCreative();
                }
                else {
                    Log.i("VVMasterController nextPackForRemainingAdTime loadedPacksAreSufficient()");
                }
                removeFromLoadedCreativePacks(pack);
                Log.i("VVMasterController nextPackForRemainingAdTime(%f)=[%s] BreakExtension=true", duration, pack.player().url());
                return pack;
            }
        }
        Log.i("VVMasterController nextPackForRemainingAdTime(%f)=[null]", duration);
        return null;
    }

    /**
     * Starts a break of duration seconds, or re-times the one running. While in a break, a
     * duration within 2 seconds of the time left is ignored. A larger gap replaces the end timer
     * and returns. The timer ticks each second, ending the break at 0 and otherwise playing an ad
     * when none is active. A new break over 2 seconds plays its first ad and reports AdBreakStart.
     * If no ad is found, a streaming preroll returns to content.
     */
    public synchronized void adBreakStart(float duration) {
        Log.i("VVMasterController LIVE ADBREAK START duration=%f", duration);
        // With 30 seconds left and a new duration of 10, the gap of 20 exceeds the limit, so the
        // timer is replaced.
        boolean needNewTimer = _adBreakEndTimer != null && Math.abs(_adBreakEndTimer.remainingTime() - duration) > ADBREAK_EXTENSION_LIMIT;
        if(inAdBreak() && !needNewTimer) {
            Log.i("VVMasterController FAILED TEST inAdBreak() = true]");
            return;
        }
        VVVmapInAdBreak = true;
        destroyTimer(_adBreakStartTimer);
        _adBreakStartTimer = null;
        destroyTimer(_adBreakEndTimer);
        _adBreakEndTimer = null;
        _adBreakEndTimer = VVCountdownTimer.timerWithInterval(1f, duration, new Function() {
            @Override
            public void call(Object... args) {
                synchronized (VVMasterController.this) {
                    float remaining = args == null ? 0 : (float)args[0];
                    Log.i("VVMasterController adBreakEndTimer remaining=%f adIsActive()=%s", remaining, _playerController.adIsActive() + "");
                    if(remaining <= 0) {
                        adBreakEnd();
                    }
                    else {
                        _playerController.adBreakTimerUpdate();
                        if(!_playerController.adIsActive()){
                            playNextAd(null);
                        }
                    }
                }
            }
        });
        if(needNewTimer)
            return;
        if(duration > ADBREAK_EXTENSION_LIMIT) {
            if(playNextAd(null)){
                if(currentCreativePack.adBreak().eventHandler() != null) {
                    currentCreativePack.adBreak().eventHandler().reportEvent(VVTrackingType.AdBreakStart);
                }
            }
            else{
                if(prerollAdBreak != null && vmap.isStreaming()) {
                    returnToContent();
                }
            }
        }
        if(ForcedAdBreak){
            contentPlayer.pause();
        }
    }

    /**
     * Ends the timed break. An ad still playing sets BreakExtension, so inAdBreak stays true and
     * finishedCreativePack decides when to leave. Prerolls stop after the cleanup. Other breaks
     * top up loading. Under extension, content is paused unless a seek runs. Without extension,
     * ready content returns, or ended content goes to the postroll check.
     */
    public synchronized void adBreakEnd() {
        Log.i("VVMasterController LIVE ADBREAK END");
        if(_playerController.playingAd()) {
            Log.i("VVMasterController adBreakEnd() setting BreakExtension=true");
            BreakExtension = true;
        }
        VVVmapInAdBreak = false;
        ForcedAdBreak = false;
        _playerController.hideMessages();
        destroyTimer(_adBreakEndTimer);
        _adBreakEndTimer = null;
        if(currentCreativePack != null) {
            if(currentCreativePack.adBreak().eventHandler() != null) {
                currentCreativePack.adBreak().eventHandler().reportEvent(VVTrackingType.AdBreakEnd);
            }
            currentCreativePack = null;
        }

        if(prerollAdBreak != null) {
            return;
        }
        if(!creativesReady()) {
            startLoadingNextCreative();
        }
        Log.i("VVMasterController adBreakEnd() BreakExtension=%s playingAd=%s", BreakExtension + "", _playerController.playingAd() + "");
        if(BreakExtension) {
            if(JumpComplete) {
                contentPlayer.pause();
            }
        }
        else {
            if(contentReady) {
                if(ContentEnded) {
                    contentPlayerDidReachEnd();
                }
                else {
                    returnToContent();
                }
            }
        }
    }

    /**
     * Runs only with a loaded VMAP. It starts content and ad loading and the pusher. It then
     * finishes a resume that triggered the refresh, clearing the flag first so resume is not
     * blocked.
     */
    public void prepareToPlay() {
        if(vmapLoaded) {
            startLoadingContent();
            setupPusher();
            if(_resumeStream) {
                _resumeStream = false;
                resume();
            }
        }
    }

    /**
     * On a background thread, fills geodata from an IP lookup, or leaves it as an empty object
     * when there is no response. If the VMAP requires authentication, the device location is
     * requested on the UI thread and posted by sendLocationAuth. Otherwise the geoblock resolves
     * as verified for the current content URI.
     */
    public void authenticateLocation(final VVVmap mVmap) {
        Log.i("authenticateLocation called");

        new Thread(new Runnable(){
            public void run() {
                JSONObject json = new JSONObject();
                VVMaxmind vMaxmind = new VVMaxmind(0, "YOUR_MAXMIND_LICENSE_KEY");
                VVMaxmind.CityResponse response = vMaxmind.city();
                Log.i("response: " + response);
                if (response != null) {
                    try {
                        json.put("longitude", response.lng);
                        json.put("latitude", response.lat);
                        json.put("country_code",response.countryCode);
                        json.put("country_name", response.countryName);
                        json.put("metro_code",response.metroCode);
                        json.put("postal_code",response.postalCode);
                        json.put("city",response.cityName);
                        json.put("region",response.region);
                        json.put("region_name",response.regionName);
                        json.put("ip_address",response.ipAddress);

                        json.put("ASNumber",response.asNumber);
                        json.put("ASOrg", response.asOrg);
                        json.put("Domain", response.domain);
                        json.put("IsAnonProxy", response.isAnonProxy);
                        json.put("IsSat", response.isSat);
                        json.put("ISPName", response.ispName);
                        json.put("OrgName", response.orgName);
                        json.put("UserType", response.userType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                geodata = json;
                Log.i("VVMasterController authenticateLocation geodata: " + geodata);

                if(mVmap.shouldAuthenticate()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("VVMasterController authenticateLocation runOnUiThread runnable start.");
                            final UserLocation uloc = new UserLocation(activity);

                            // Without location access, the settings prompt is shown and no
                            // authentication is sent from here.
                            if (uloc.canGetLocation()) {
                                uloc.getLocation(
                                    new UserLocation.LocationUpdater() {
                                        @Override
                                        public void onLocationUpdated(Location location) {
                                            sendLocationAuth(mVmap, uloc, location);
                                        }
                                    },
                                    new UserLocation.TimeoutListener(8000) {
                                        // The timeout path sends the check without a device
                                        // location.
                                        @Override
                                        public void onRequestTimeout() {
                                            sendLocationAuth(mVmap, uloc, null);
                                        }
                                    });
                            }
                            else {
                                uloc.showSettingsAlert();
                            }
                            Log.i("VVMasterController authenticateLocation runOnUiThread runnable returning.");
                        }
                    });
                }  else {
                    mVmap.geoblockResolved(VVVmap.GeoBlock.VERIFIED, mVmap.getContentUri());
                }
            }
        }).start();
    }

    public VVCMSAPI authedAPI() {
        return api;
    }

    /**
     * Stops location updates, then on a background thread adds the device coordinates and the
     * first geocoded address to geodata, with a DMA code for US addresses. It posts the JSON to
     * the content URI. A "geoBlocked" of 1 resolves as blocked and anything else as verified with
     * the returned contentUrl. A missing response or an exception resolves as blocked with no URL.
     */
    private void sendLocationAuth(final VVVmap mVmap, UserLocation uloc, final Location location) {

        if (location != null) {
            Log.i("VVMasterController got a location");
        } else {
            Log.e("VVMasterController location was null");
        }
        uloc.stopUsingGPS();
        new Thread(new Runnable() {
            public void run() {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                try {
                    // lat+lng
                    if (location != null) {
                        geodata.put("longitude", location.getLongitude());
                        geodata.put("latitude", location.getLatitude());
                        List<Address> addrs = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addrs.size() > 0) {
                            Log.i("addrs.get(0) = [%s]", addrs.get(0));
                            geodata.put("postal_code", addrs.get(0).getPostalCode());
                            geodata.put("country_code", addrs.get(0).getCountryCode());
                            String city = addrs.get(0).getLocality();
                            String state = addrs.get(0).getAdminArea();
                            geodata.put("city", city);
                            geodata.put("region", state);
                            // region_name gets the State abbreviation for the admin area name.
                            geodata.put("region_name", State.getAbbr(state));
                            if(addrs.get(0).getCountryCode().equalsIgnoreCase("us") && city != null && state != null) {
                                DMAHelper helper = new DMAHelper(activity);
                                int dmaCode = helper.getDMACode(city, state);
                                geodata.put("metro_code", dmaCode);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Mark the payload when no location data was gathered
                    try {
                        if (geodata.length() == 0) {
                            geodata.put("ph34r", "m3");
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    String geoJson = geodata.toString();
                    Log.i("geoblock: [%s]", geoJson);
                    RestTemplate rest = VVRestTemplate.newREST();
                    String response = rest.postForObject(mVmap.getContentUri(), geoJson, String.class);
                    if (response != null) {
                        final JSONObject responseJSON = new JSONObject(response);
                        // A missing "geoBlocked" field reads as 0, which counts as verified.
                        final int geoblocked = responseJSON.optInt("geoBlocked");
                        final String contentUrl = responseJSON.optString("contentUrl");
                        // Blocked without a device location, the user is told the location could
                        // not be found.
                        if (location == null && geoblocked == 1) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("VVMasterController sendLocation runOnUiThread runnable start.");
                                    Toast.makeText(activity, "Couldn't find location", Toast.LENGTH_LONG).show();
                                    Log.i("VVMasterController sendLocation runOnUiThread runnable returning.");
                                }
                            });
                        }
                        mVmap.geoblockResolved(geoblocked == 1 ? VVVmap.GeoBlock.BLOCKED : VVVmap.GeoBlock.VERIFIED, contentUrl);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mVmap.geoblockResolved(VVVmap.GeoBlock.BLOCKED, null);
            }
        }).start();
    }

    /**
     * Removes every index mapped to this exact pack instance, collecting indexes first so the map
     * is not changed during iteration.
     */
    private synchronized void removeFromLoadedCreativePacks(VVCreativePack pack) {
        List<Integer> indexesToRemove = new ArrayList<Integer>();
        for(Integer index : loadedCreativePacks.keySet()) {
            if(pack == loadedCreativePacks.get(index)) {
                Log.i("VVMasterController found pack at index=[%d]", index);
                indexesToRemove.add(index);
            }
        }
        for(Integer index : indexesToRemove) {
            Log.i("VVMasterController removing creative pack index=[%d]", index);
            loadedCreativePacks.remove(index);
        }
    }

    public boolean isStopped() {
        return _streamStopped;
    }

    public boolean isStalled() {
        return _streamStalled;
    }

    /**
     * True while a content seek has not yet called jumpComplete.
     */
    public boolean isSeeking() {
        return !JumpComplete;
    }

    public boolean isLiveContent() {
        if(vmap != null) {
            return vmap.isLiveContent();
        }
        return false;
    }

    /**
     * Includes the extension after the break timer, while an ad still plays.
     */
    public boolean inAdBreak() {
        return VVVmapInAdBreak || BreakExtension;
    }

    public boolean isDvrEnabled() {
        if(vmap != null) {
            return vmap.isDvrEnabled();
        }
        return false;
    }

    public VolarPlayerController playerController() {
        return _playerController;
    }

    private Bitmap splash() {
        if(vmap != null && vmap.splash() != null) {
            return vmap.splash();
        }
        else {
            return null;
        }
    }

    private Bitmap poster() {
        if(vmap != null && vmap.poster() != null) {
            return vmap.poster();
        }
        else {
            return null;
        }
    }
    
    /**
     * Reports a click-through for the linear ad of the current pack. Clicks on content, or with no
     * current linear or handler, are ignored.
     */
    public void onMediaClick(VVBasicPlayer player) {
        if(player == null || player == contentPlayer || currentCreativePack == null) {
            return;
        }
        VVLinear currentLinear = currentCreativePack.getLinear();
        if(currentLinear == null) {
            return;
        }
        VVEventHandler currentEventHandler = currentLinear.eventHandler();
        if(currentEventHandler == null) {
            return;
        }
        currentEventHandler.reportEvent(VVTrackingType.LinearClickThrough);
    }

    public VVCountdownTimer adBreakEndTimer() {
        return _adBreakEndTimer;
    }
    
    /**
     * Invalidates the timer if present; each caller nulls its own field afterward.
     */
    private void destroyTimer(VVCountdownTimer timer) {
        if(timer != null)
            timer.invalidate();
        timer = null;
    }

    private void waitAndRefresh() {
        final Random rand = new Random();

        // Wait between 1 and 10 seconds before refreshing the VMAP
        final float waitTime = (float) (1 + rand.nextInt(10));
        VVCountdownTimer.timerWithDuration(waitTime, new Function() {
            @Override
            public void call(Object... args) {
                // A shutdown during the wait cancels the refresh.
                if(_shutdown)
                    return;
                refreshVMAP(null);
            }
        });
    }

    /**
     * Pusher start event. If the stream was not yet streaming, stopped or stalled, it tells the
     * viewer the broadcast is loading, then refreshes the VMAP after a random wait.
     */
    @Override
    public void onStart() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onStart");
        if( (vmapLoaded && vmap != null && !vmap.isStreaming()) || _streamStopped || _streamStalled) {
            _playerController.displayMessage("Streaming has begun.  Please wait while the broadcast loads");
        }
        waitAndRefresh();
    }

    /**
     * Pusher stop event: only records the stream-end warning used by the next stall.
     */
    @Override
    public void onStop() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onStop");
        warnStreamEnd();
    }

    /**
     * Test-broadcast start refreshes the VMAP after a random wait, without showing a message.
     */
    @Override
    public void onTestStart() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onTestStart");
        waitAndRefresh();
    }

    /**
     * Test-broadcast stop records the stream-end warning, like onStop.
     */
    @Override
    public void onTestStop() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onTestStop");
        warnStreamEnd();
    }

    @Override
    public void onArchiving() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onArchiving");
    }

    @Override
    public void onArchived() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onArchived");
    }

    /**
     * A refresh request reloads the VMAP after a random wait.
     */
    @Override
    public void onRefresh() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onRefresh");
        waitAndRefresh();
    }

    @Override
    public void onReload() {
        if(_shutdown)
            return;
        Log.i("VVMasterController VVPusherDelegate.onReload");
        waitAndRefresh();
    }
}
