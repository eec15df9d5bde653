/*
 * Tests VVBasicPlayer against playlists served by StubServer. Delegate callbacks and observers
 * write named events into one shared list, which the tests poll and then check for order. Setup
 * starts a server over the samples folder and creates an activity, and teardown stops that server.
 * Some tests register fixed playlists with server.answer. The live test serves a temporary folder
 * through a second server and rewrites its playlist while the player runs.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.Install;
import com.obteto.mobilesdk.util.Function;
import com.obteto.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VVBasicPlayerTest {
    private StubServer server;
    private Activity activity;
    /**
     * A copy-on-write list lets callbacks add from any thread while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Holds the error from the last bufferComplete; null means the load succeeded.
     */
    private Exception loadError;
    private final List<JSONObject> metadata = new CopyOnWriteArrayList<JSONObject>();

    private final VVBasicPlayerDelegate delegate = new VVBasicPlayerDelegate() {
        public void bufferCompleteWithError(VVBasicPlayer player, Exception error) {
            loadError = error;
            events.add("bufferComplete");
        }
        public void playerReachedEndWithError(VVBasicPlayer player, Exception error) {
            events.add("reachedEnd");
        }
        public void playerStalledWithError(VVBasicPlayer player, Exception error) {
            events.add("stalled");
        }
        // Buffering changes are not recorded, so they never appear in events.
        public void playerBuffering(VVBasicPlayer player, boolean isBuffering) {}
        public void playerRecoveredFromStall(VVBasicPlayer player) {
            events.add("recovered");
        }
        public void timedMetaData(VVBasicPlayer player, JSONObject data) {
            metadata.add(data);
        }
    };

    /**
     * One instance is shared by the tests, and each firing adds one "offset".
     */
    private final Function offsetObserver = new Function() {
        public void call(Object... args) {
            events.add("offset");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubServer(new File("stubs/server/samples"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Install.libraries(activity, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hlsPlaylistPlaysToItsEndThroughObservers() throws Exception {
        VVBasicPlayer player = VVBasicPlayer.bufferedPlayerFromURL(activity, server.url("ad/ad.m3u8"), delegate, true);
        player.addOffsetObserver(0.3f, offsetObserver);
        player.addEndObserver(new Function() {
            public void call(Object... args) {
                events.add("endObserver");
            }
        });
        // The end observer is waited on, rather than reachedEnd, so both end signals are in place
        // before the checks.
        Idle.until("the end", 10000, () -> events.contains("endObserver"));

        assertNull(loadError);
        // bufferComplete must come before every other event.
        assertEquals("bufferComplete", events.get(0));
        assertTrue(events.indexOf("offset") < events.indexOf("reachedEnd"));
        // The one-second playlist must give a duration of exactly 1.
        assertEquals(1f, player.getDuration(), 0f);
        assertTrue(server.requests.contains("GET /ad/ad_1.ts"));
        player.cancel();
    }

    @Test
    public void durationIsFractionalAndAnObserverJustBeforeAFiveSecondEdgeFires() throws Exception {
        // Two segments of 4.5 and 1.0 give a duration of 5.5, and the observer at 4.99 sits just
        // before the 5 s edge.
        server.answer("/edge.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:4.5,\n/ad/ad_0.ts\n#EXTINF:1.0,\n/ad/ad_1.ts\n#EXT-X-ENDLIST\n");
        VVBasicPlayer player = VVBasicPlayer.bufferedPlayerFromURL(activity, server.url("edge.m3u8"), delegate, true);
        player.addOffsetObserver(4.99f, offsetObserver);
        Idle.until("the end", 10000, () -> events.contains("reachedEnd"));
        assertEquals(5.5f, player.getDuration(), 0f);
        assertTrue(events.toString(), events.contains("offset"));
        player.cancel();
    }

    @Test
    public void anObserverThatHasFiredDoesNotFireAgainAfterAJumpPastItsBucket() throws Exception {
        // One 12 s segment, with the observer at 0.3 s fired once before the jump.
        server.answer("/jump.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:12\n#EXTINF:12.0,\n/ad/ad_0.ts\n#EXT-X-ENDLIST\n");
        VVBasicPlayer player = VVBasicPlayer.bufferedPlayerFromURL(activity, server.url("jump.m3u8"), delegate, true);
        player.addOffsetObserver(0.3f, offsetObserver);
        Idle.until("the observer", 10000, () -> events.contains("offset"));
        player.jumpToOffset(10000000L, null);
        Idle.until("the end", 10000, () -> events.contains("reachedEnd"));
        // The jump to the end must not fire the observer a second time.
        assertEquals(1, events.stream().filter("offset"::equals).count());
        player.cancel();
    }

    /** An MPEG-TS packet carrying an ID3v2.4 tag with one TXXX frame. */
    static byte[] segmentWithId3(String text) {
        // The frame takes 12 bytes plus the text, and the size field counts the text plus 2; for
        // "[]" that gives 14 and 4.
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(10 + 2 + value.length);
        frame.put("TXXX".getBytes()).putInt(2 + value.length).putShort((short) 0).put((byte) 3).put((byte) 0).put(value);
        // The packet is a fixed 188 bytes with the unused tail left zero; 26 bytes of headers
        // leave room for text of up to 162 bytes, and longer text overflows the buffer.
        ByteBuffer packet = ByteBuffer.allocate(188);
        packet.put(new byte[] { 0x47, 0x41, 0x00, 0x10 }).put("ID3".getBytes()).put(new byte[] { 4, 0, 0 })
                .putInt(frame.capacity()).put(frame.array());
        return packet.array();
    }

    @Test
    public void liveStreamReportsTimedMetadataAndStallsAtItsEndUntilItGrows() throws Exception {
        File live = Files.createTempDirectory("live").toFile();
        // The test expects the first metadata object to be the countdown element with event
        // streamEnd.
        Files.write(new File(live, "seg0.ts").toPath(), segmentWithId3("[{\"id\":1},{\"type\":\"countdown\",\"event\":\"streamEnd\"}]"));
        Files.write(new File(live, "seg1.ts").toPath(), segmentWithId3("[]"));
        // There is no end-list tag, so the stream is live, and its single 1 s segment makes the
        // player stall at its end.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nseg0.ts\n";
        Files.write(new File(live, "index.m3u8").toPath(), playlist.getBytes());
        StubServer broadcaster = new StubServer(live);

        VVBasicPlayer player = VVBasicPlayer.bufferedPlayerFromURL(activity, broadcaster.url("index.m3u8"), delegate, true);
        Idle.until("the stall", 10000, () -> events.contains("stalled"));
        assertEquals("streamEnd", metadata.get(0).getString("event"));

        // Adding seg1 grows the playlist, which must bring the recovery and a fetch of the new
        // segment.
        Files.write(new File(live, "index.m3u8").toPath(), (playlist + "#EXTINF:1.0,\nseg1.ts\n").getBytes());
        Idle.until("the recovery", 10000, () -> events.contains("recovered"));
        Idle.until("the next segment", 10000, () -> broadcaster.requests.contains("GET /seg1.ts"));
        player.cancel();
        broadcaster.stop();
    }

    @Test
    public void urlThatIsNotMediaReportsAPlaybackError() throws Exception {
        // The served folder has no such playlist, so the server answers 404.
        VVBasicPlayer.bufferedPlayerFromURL(activity, server.url("content/missing.m3u8"), delegate, true);
        Idle.until("the load", 10000, () -> events.contains("bufferComplete"));
        // The failure arrives through bufferComplete with the message "Playback Error".
        assertEquals("Playback Error", loadError.getMessage());
    }
}
