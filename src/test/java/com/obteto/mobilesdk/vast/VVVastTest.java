/*
 * Tests VAST parsing against documents from test resources, served by a stub server: pod order and
 * fallback ads, wrapper following and its limits, error reporting to the document's error URL, and
 * the choice of media by size and bitrate. vastFromURIWithAdBreak returns its result directly, and
 * null for a document it can't use. Error pings are checked by polling the recorded requests,
 * since they may arrive after the parse returns.
 */
package com.obteto.mobilesdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.obteto.mobilesdk.Idle;
import com.obteto.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VVVastTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("src/test/resources/ads"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private VVVast vast(String path) {
        // No ad break is passed, so the document is parsed without any break settings.
        return VVVast.vastFromURIWithAdBreak(server.url(path), null);
    }

    private String linearOf(VVCreative creative) {
        // A 640×360 slot at bitrate 1000 picks the standard-definition file in these documents.
        return creative.getLinearForSize(new Point(640, 360), 1000).uri();
    }

    private void errorReported(int code) throws Exception {
        // Matches by prefix because the error URL's query may carry more than the code.
        Idle.until("error " + code, 5000, () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /track/error?code=" + code)));
    }

    @Test
    public void podPlaysBySequenceThenFallsBack() throws Exception {
        VVVast vast = vast("inline.xml");
        // Ads that have a sequence play in order, and then getNextCreative returns null. The ad
        // with no sequence is reached only through fallbackCreative.
        assertEquals(server.url("ad/ad.m3u8?sd"), linearOf(vast.getNextCreative()));
        assertEquals(server.url("ad/ad.m3u8?second"), linearOf(vast.getNextCreative()));
        assertNull(vast.getNextCreative());
        assertEquals(server.url("ad/ad.m3u8?fallback"), linearOf(vast.fallbackCreative()));
    }

    @Test
    public void aPodStartingAboveOneIsFilledFromTheFallbacksAndKeepsEveryAd() throws Exception {
        // Renumbering the first ad to 3 leaves the pod without a sequence 1, and the wrapper is
        // rewritten to point at this changed copy.
        server.answer("/pod.xml", 200, server.sample("inline.xml").replace("sequence=\"1\"", "sequence=\"3\""));
        server.answer("/pod-wrapper.xml", 200, server.sample("wrapper.xml").replace("inline.xml", "pod.xml"));

        VVVast vast = vast("pod-wrapper.xml");
        // With sequence 1 missing, the fallback fills the first slot, then sequences 2 and 3
        // follow, so no ad is dropped.
        assertEquals(server.url("ad/ad.m3u8?fallback"), linearOf(vast.getNextCreative()));
        assertEquals(server.url("ad/ad.m3u8?second"), linearOf(vast.getNextCreative()));
        assertEquals(server.url("ad/ad.m3u8?sd"), linearOf(vast.getNextCreative()));
    }

    @Test
    public void wrapperFetchesItsAdTagAndANestedWrapperIsRefused() throws Exception {
        VVVast wrapped = vast("wrapper.xml");
        // The wrapper made a request for its ad tag, and that inline document's ad is served
        // through the wrapper.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /inline.xml")));
        assertEquals(server.url("ad/ad.m3u8?sd"), linearOf(wrapped.getNextCreative()));

        // wrapper.xml's wrapper may not be followed from a wrapper that forbids more wrappers
        assertNull(vast("wrapper-nested.xml"));
        // The refused wrapper is reported with code 300 to the error URL, even though the call
        // itself just returns null.
        errorReported(300);
    }

    @Test
    public void errorsAreReportedToTheDocumentsErrorUrl() throws Exception {
        // An unsupported version is reported as 102 and a document with no ads as 101. Both calls
        // return null.
        assertNull(vast("bad-version.xml"));
        errorReported(102);
        assertNull(vast("empty.xml"));
        errorReported(101);
    }

    @Test
    public void creativeChoiceGoesBySizeAndBitrate() throws Exception {
        VVCreative creative = vast("inline.xml").getNextCreative();
        // the nearest size among the files under 85% of the bitrate
        assertEquals(server.url("ad/ad.m3u8?hd"), creative.getLinearForSize(new Point(1280, 720), 3000).uri());
        // At 1000 only the SD file is under 85% of the bitrate, so it wins whatever the size. At
        // 100 no file qualifies and null comes back.
        assertEquals(server.url("ad/ad.m3u8?sd"), creative.getLinearForSize(new Point(1280, 720), 1000).uri());
        assertTrue(creative.getLinearForSize(new Point(1280, 720), 1000).stream());
        assertNull(creative.getLinearForSize(new Point(1280, 720), 100));

        // non-linear and companion: the area nearest the slot's wins, fitted into it if larger
        assertEquals(server.url("banner-small.png"), creative.getNonLinearForSize(new Point(320, 60)).uri());
        assertEquals(server.url("banner-wide.png"), creative.getNonLinearForSize(new Point(800, 100)).uri());
        assertEquals(server.url("box.png"), creative.getCompanionForSize(new Point(300, 250)).uri());
        assertEquals(server.url("leader.png"), creative.getCompanionForSize(new Point(728, 100)).uri());
        // A slot id picks its companion directly, whatever the sizes.
        assertEquals(server.url("box.png"), creative.getCompanionForSlotID("side").uri());
        assertEquals(server.url("leader.png"), creative.getCompanionForSlotID("top").uri());
    }
}
