/*
 * Checks that VAST and ad-break tracking pings reach a StubServer. Each test parses ad XML served
 * from src/test/resources/ads and fires events, either by playing an HLS ad or by calling
 * reportEvent directly. It then looks for the matching GET /track/... line in the server's
 * recorded requests. The server is made fresh before each test and answers the /track/ path with
 * an empty 200. Ordering checks compare indexes into the request list, which arrival finds after
 * waiting for the ping. The last test counts live thread pools to bound how many new ones repeated
 * handlers create.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;

import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.Install;
import com.obteto.mobilesdk.util.XMLParser;
import com.obteto.mobilesdk.vast.VVClickThroughDelegate;
import com.obteto.mobilesdk.vast.VVCreative;
import com.obteto.mobilesdk.vast.VVEventHandler;
import com.obteto.mobilesdk.vast.VVLinear;
import com.obteto.mobilesdk.vast.VVTimerHandler;
import com.obteto.mobilesdk.vast.VVVast;
import com.obteto.mobilesdk.vmap.VVAdBreakEventHandler;
import com.obteto.mobilesdk.vmap.VVTrackingType;
import com.obteto.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {
    private StubServer ads;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps one test's request log out of the next.
        ads = new StubServer(new File("src/test/resources/ads"));
        // The fixtures' tracking URLs sit under /track/, and this gives them an empty 200 so each
        // ping completes and is logged.
        ads.answer("/track/", 200, "");
    }

    @After
    public void stopServer() {
        ads.stop();
    }

    /**
     * Waits up to 5 s for a GET whose path starts with /track/<event>, then returns the first such
     * index in the request log so callers can compare send order; being a prefix match, a longer
     * event name starting the same way would also match.
     */
    private int arrival(String event) throws Exception {
        Idle.until(event, 5000, () -> ads.requests.stream().anyMatch(r -> r.startsWith("GET /track/" + event)));
        for (int i = 0; i < ads.requests.size(); i++)
            if (ads.requests.get(i).startsWith("GET /track/" + event))
                return i;
        return -1;
    }

    @Test
    public void timersSendTheirGetsAtTheirOffsetsAsTheAdPlays() throws Exception {
        // A second server supplies the HLS ad media, so segment requests stay out of ads.requests.
        StubServer media = new StubServer(new File("stubs/server/samples"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Extracts the native libraries with a forced install (true, as in LibrarySetupTest)
        // before any player is built.
        Install.libraries(activity, true);
        // inline.xml through a wrapper, with an empty tracking URL before its quartiles
        VVCreative creative = VVVast.vastFromURIWithAdBreak(ads.url("wrapper.xml"), null).getNextCreative();
        VVLinear linear = creative.getLinearForSize(new Point(640, 360), 1000);
        // One-element arrays let the anonymous delegate set flags that the lambdas below read.
        final boolean[] loaded = { false }, ended = { false };
        VVBasicPlayer player = VVBasicPlayer.bufferedPlayerFromURL(activity, media.url("ad/ad.m3u8"), new VVBasicPlayerDelegate() {
            public void bufferCompleteWithError(VVBasicPlayer p, Exception e) { loaded[0] = true; }
            public void playerReachedEndWithError(VVBasicPlayer p, Exception e) { ended[0] = true; }
            public void playerStalledWithError(VVBasicPlayer p, Exception e) {}
            public void playerBuffering(VVBasicPlayer p, boolean b) {}
            public void playerRecoveredFromStall(VVBasicPlayer p) {}
            public void timedMetaData(VVBasicPlayer p, JSONObject data) {}
        }, false);
        // The delegate counts bufferCompleteWithError as loaded whether or not an error came with
        // it.
        Idle.until("the ad to load", 10000, () -> loaded[0]);
        linear.eventHandler().setPlayer(player, linear.duration());
        // The companion in slot "side" gets the same player and duration; the creativeView check
        // below depends on it.
        creative.getCompanionForSlotID("side").eventHandler().setPlayer(player, linear.duration());
        player.play();
        Idle.until("the end of the ad", 10000, () -> ended[0]);

        // Each lookup waits for its ping, so by here both start and complete are logged.
        int start = arrival("start"), complete = arrival("complete");
        // the start comes a second before the end; the quartiles and the progress offset are sent too
        assertTrue(ads.requests.toString(), start < complete);
        // arrival is called only for its wait: each of these must show up within 5 s, in any
        // order.
        for (String event : new String[] { "firstQuartile", "midpoint", "thirdQuartile", "progress" })
            arrival(event);
        // the impressions, the wrapper's too, and the companion's view go out as the ad starts
        assertTrue(ads.requests.toString(), arrival("impression") < complete);
        assertTrue(arrival("wrapper-impression") < complete);
        assertTrue(arrival("creativeView") < complete);
        // the linear's own view, as it starts showing
        assertTrue(ads.requests.toString(), arrival("linearView") < arrival("midpoint"));
        // [CACHEBUSTING] becomes a random 8-digit number
        assertTrue(ads.requests.get(start), ads.requests.get(start).matches("GET /track/start\\?cb=\\d{8}"));
        media.stop();
        player.cancel();
    }

    @Test
    public void clickTrackingIsSentAndTheClickThroughGoesToTheDelegate() throws Exception {
        // Uses inline.xml directly, with no wrapper and no player: reportEvent alone has to send
        // the pings.
        VVEventHandler handler = VVVast.vastFromURIWithAdBreak(ads.url("inline.xml"), null).getNextCreative()
                .getLinearForSize(new Point(640, 360), 1000).eventHandler();
        final List<String> opened = new ArrayList<String>();
        handler.setClickThroughDelegate(new VVClickThroughDelegate() {
            public void openURL(String url) {
                opened.add(url);
            }
        });
        // ClickTracking sends the ping; ClickThrough passes the landing URL to the delegate.
        handler.reportEvent(VVTrackingType.LinearClickTracking);
        handler.reportEvent(VVTrackingType.LinearClickThrough);
        assertTrue(ads.requests.get(arrival("click")).matches("GET /track/click\\?cb=\\d{8}"));
        // Exactly one open, so the tracking event must not also call the delegate.
        assertEquals(1, opened.size());
        assertEquals(ads.url("landing"), opened.get(0));
    }

    @Test
    public void adBreakTrackingSendsBreakStartAndBreakEnd() throws Exception {
        // Builds the break handler from an inline TrackingEvents element; only breakStart carries
        // the cachebusting macro, and breakEnd has a plain URL.
        VVAdBreakEventHandler breakEvents = VVAdBreakEventHandler.initFromXML(XMLParser.getDomElement(
                "<TrackingEvents><Tracking event=\"breakStart\">" + ads.url("track/breakstart?cb=[CACHEBUSTING]")
                        + "</Tracking><Tracking event=\"breakEnd\">" + ads.url("track/breakend") + "</Tracking></TrackingEvents>"));
        breakEvents.reportEvent(VVTrackingType.AdBreakStart);
        assertTrue(ads.requests.get(arrival("breakstart")).matches("GET /track/breakstart\\?cb=\\d{8}"));
        breakEvents.reportEvent(VVTrackingType.AdBreakEnd);
        // Only arrival's wait checks breakEnd, since its URL has no query to match.
        arrival("breakend");
    }

    /** The numbers of the thread pools ("pool-N-thread-M") that have live threads. */
    private static Set<String> pools() {
        Set<String> pools = new HashSet<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().matches("pool-\\d+-thread-\\d+"))
                pools.add(thread.getName().split("-")[1]);
        return pools;
    }

    @Test
    public void aHandlerPerBreakOrCreativeAddsNoThreadPool() throws Exception {
        // Pools alive before the loop are removed afterwards, leaving only those that appeared
        // during this test.
        Set<String> before = pools();
        for (int i = 0; i < 20; i++) {
            VVAdBreakEventHandler breakEvents = VVAdBreakEventHandler.initFromXML(XMLParser.getDomElement(
                    "<TrackingEvents><Tracking event=\"breakStart\">" + ads.url("track/pool") + "</Tracking></TrackingEvents>"));
            breakEvents.reportEvent(VVTrackingType.AdBreakStart);
            Map<String, Object> details = new HashMap<String, Object>();
            details.put("urlString", ads.url("track/pool"));
            // A timer handler built with both arguments null, sending the urlString in its details
            // map.
            VVTimerHandler.initWithParentHandler(null, null).reportTimerEvent(details);
        }
        // 20 rounds of two pings each give 40 requests; waiting for all of them means every pool
        // the handlers used has run.
        Idle.until("the pings", 5000, () -> ads.requests.stream().filter(r -> r.startsWith("GET /track/pool")).count() == 40);
        Set<String> added = pools();
        added.removeAll(before);
        // the two shared pools, and the stand-in server's own, at most
        assertTrue("new pools: " + added, added.size() <= 3);
    }
}
