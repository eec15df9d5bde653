/*
 * Tests VMAP loading from stub-served resources: break order and settings, the Volar extension's
 * content and tracking fields, retries of a break's VAST, the pause for a geoblock check, unusable
 * documents, and fetching through an authenticated API. load starts vmapFromUriString and runs the
 * main looper until the callback fires, and the callback may pass null params. The delegate
 * records which VMAP asked for a location check and supplies the API. JUnit gives each test fresh
 * fields, but calledBack must be reset by hand between two loads in the same test.
 */
package com.obteto.mobilesdk.vmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.api.VVCMSAPI;
import com.obteto.mobilesdk.util.Function;
import com.obteto.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VVVmapTest {
    private StubServer server;
    private VVCMSAPI api;
    /**
     * Set only when a VMAP asks the delegate to check location, so null means no VMAP asked.
     */
    private VVVmap authenticating;
    private VVVmap loaded;
    private boolean calledBack;

    private final VVVmapDelegate delegate = new VVVmapDelegate() {
        public void authenticateLocation(VVVmap vmap) {
            authenticating = vmap;
        }

        public VVCMSAPI authedAPI() {
            // Null unless a test sets api before loading. Once it is set, the VMAP is fetched
            // through it.
            return api;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("src/test/resources/ads"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private VVVmap load(String path) throws Exception {
        VVVmap.vmapFromUriString(server.url(path), delegate, new Function() {
            public void call(Object... params) {
                // A failed load may pass null params, so loaded is set to null rather than read
                // from the array.
                loaded = params == null ? null : (VVVmap) params[0];
                calledBack = true;
            }
        });
        Idle.until("the VMAP", 10000, () -> calledBack);
        return loaded;
    }

    @Test
    public void readsBreaksSortedByOffsetAndTheVolarExtension() throws Exception {
        VVVmap vmap = load("vmap-full.xml");

        List<VVAdBreak> breaks = vmap.getAdBreaks();
        assertEquals(4, breaks.size());
        // Breaks come sorted by offset, 60.5 shows that fractional seconds are kept, and the last
        // break's offset is Long.MAX_VALUE, so it sorts after every timed break.
        float[] offsets = { 0, 25, 60.5f, Long.MAX_VALUE };
        for (int i = 0; i < offsets.length; i++)
            assertEquals(offsets[i], breaks.get(i).contentOffset(), 0.001f);

        assertEquals(100f, vmap.getContentDuration(), 0f);
        assertTrue(vmap.isLiveContent());
        assertTrue(vmap.isDvrEnabled());
        assertTrue(vmap.isStreaming());
        // contentAutoplay, adTriggerUri and playlist have no getters, so they are read through
        // Fields.
        assertFalse((Boolean) Fields.get(vmap, "contentAutoplay"));
        assertEquals(server.url("content.m3u8"), vmap.getContentUri());
        assertEquals("12", vmap.siteID());
        assertEquals(server.url("trigger"), Fields.get(vmap, "adTriggerUri"));
        List<?> programs = (List<?>) Fields.get(vmap, "playlist");
        assertEquals(2, programs.size());
        assertEquals(server.url("morning.xml"), ((VVProgram) programs.get(0)).getVmapUri());
        assertNotNull(vmap.splash());
        assertNotNull(vmap.poster());
        assertEquals("7", vmap.customerId());
        assertEquals(15f, vmap.kinesis.getHeartbeat(), 0f);
        assertEquals("broadcast-uuid", vmap.uuid());
        assertEquals("42", vmap.sid());
        assertFalse(vmap.allowStatTracking());
        assertEquals("broadcast-42", vmap.pusherChannel());
        assertEquals("pusher-key", vmap.pusherKey());
        // This document carries its own extension, so it never asks for a location check.
        assertNull(authenticating);
    }

    @Test
    public void adBreaksReadTheirSourceAndVolarExtension() throws Exception {
        List<VVAdBreak> breaks = load("vmap-full.xml").getAdBreaks();
        VVAdBreak pre = breaks.get(0), mid = breaks.get(2), post = breaks.get(3);
        assertTrue(breaks.get(1).isNonLinear());
        assertFalse("a nonlinear break is not linear", breaks.get(1).isLinear());

        assertTrue(pre.isPreroll());
        assertEquals(2, pre.prerollCount());
        assertEquals(45f, pre.prerollInterval(), 0f);
        assertEquals("a pre-roll without a Duration gets 30 s", 30f, pre.breakDuration(), 0f);

        assertEquals(20f, mid.breakDuration(), 0f);
        assertEquals(5f, mid.contentSkip(), 0f);
        assertTrue(mid.isPoolSource());
        // repeatAfter and the list of VAST sources have no getters, so they are read by
        // reflection.
        assertEquals(30f, (Float) Fields.get(mid, "repeatAfter"), 0f);
        List<?> sources = (List<?>) Fields.get(mid, "multipleVasts");
        assertEquals(2, sources.size());
        assertEquals("weights become cumulative fractions once, with a second Extension", 0.75f, (Float) Fields.get(sources.get(0), "weight"), 0.001f);

        assertFalse(post.followRedirects());
        assertTrue(post.allowMultipleAds());
        assertTrue(post.isLinear());
    }

    @Test
    public void freshVastRetriesThenReportsFalse() throws Exception {
        VVAdBreak missing = load("vmap-full.xml").getAdBreaks().get(1);
        final Boolean[] result = { null };
        // A retry count of 2 means the first try plus two retries, three requests in all, before
        // the callback gets false.
        missing.freshVast(new Function() {
            public void call(Object... args) {
                result[0] = (Boolean) args[0];
            }
        }, 2);
        Idle.until("the retries", 10000, () -> result[0] != null);
        assertFalse(result[0]);
        assertEquals(3, server.requests.stream().filter(r -> r.startsWith("GET /missing.xml")).count());
    }

    @Test
    public void contentWithoutExtensionWaitsForTheGeoblock() throws Exception {
        VVVmap.vmapFromUriString(server.url("vmap-geo.xml"), delegate, new Function() {
            public void call(Object... params) {
                loaded = (VVVmap) params[0];
                calledBack = true;
            }
        });
        Idle.until("the location check", 10000, () -> authenticating != null);
        // The extra wait shows that the callback stays held while the geoblock is unresolved, not
        // merely late.
        Thread.sleep(200);
        assertFalse(calledBack);

        // Resolving as verified finishes the load before this call returns, and the given URL
        // replaces the content URI.
        authenticating.geoblockResolved(VVVmap.GeoBlock.VERIFIED, server.url("verified.m3u8"));
        assertTrue(calledBack);
        assertEquals(server.url("verified.m3u8"), loaded.getContentUri());
    }

    @Test
    public void unusableDocumentsGiveNullAndBreaksWithANegativeOffsetAreDropped() throws Exception {
        // A VAST document is not a VMAP, so the callback gets null.
        assertNull(load("inline.xml"));
        // Reset so the next load waits for its own callback instead of passing at once on this
        // one.
        calledBack = false;
        assertNull(load("missing.xml"));
        calledBack = false;
        // without content "50%" stays a negative fraction of the duration
        List<VVAdBreak> breaks = load("vmap-nocontent.xml").getAdBreaks();
        assertEquals(1, breaks.size());
        assertTrue(breaks.get(0).isPreroll());
        // its ad is given inline, as VASTAdData
        assertEquals(server.url("ad/ad.m3u8"), breaks.get(0).getVast().getNextCreative().getLinearForSize(new Point(640, 360), 1000).uri());
    }

    @Test
    public void withAnAuthenticatedApiTheVmapComesThroughIt() throws Exception {
        // A null delegate is enough here: the API only carries the server URL and key used to
        // fetch the VMAP.
        api = new VVCMSAPI(server.url(""), "KEY", null);
        assertNotNull(load("vmap-full.xml"));
        // Fetching through the API adds a cache-break number, mobile=1 and the key, in that order.
        assertTrue(server.requests.get(0), server.requests.get(0).matches("GET /vmap-full.xml\\?cb=\\d+&mobile=1&api_key=KEY"));
    }
}
