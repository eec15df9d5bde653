/*
 * Serves a live broadcast from a temporary directory: a VMAP copied from the samples, a root
 * playlist of one segment whose ID3 TXXX frame carries the given timed metadata, and a live/
 * playlist the test can grow. With only one segment the stream stalls. The tests check the
 * stand-by message, playback resuming once the live playlist gains a segment, play pressed during
 * the stall, and a streamEnd item in the metadata turning the stall into a stop.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    /**
     * One 1-second segment and no EXT-X-ENDLIST tag, so under HLS rules the playlist is live and
     * may grow.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nseg0.ts\n";
    private final HostApp host = new HostApp();
    private File live;

    @After
    public void tearDown() {
        host.stop();
    }

    /** A live broadcast of one segment so far, carrying an ID3 TXXX frame with timed metadata. */
    private void broadcast(String metadata) throws Exception {
        live = Files.createTempDirectory("live").toFile();
        Files.write(new File(live, "seg0.ts").toPath(), VVBasicPlayerTest.segmentWithId3(metadata));
        // seg1 is one blank 188-byte TS packet, listed only after growBySegment adds it.
        Files.write(new File(live, "seg1.ts").toPath(), new byte[188]);
        Files.write(new File(live, "index.m3u8").toPath(), PLAYLIST.getBytes());
        Files.copy(new File("stubs/server/samples/vmap-live.xml").toPath(), new File(live, "vmap.xml").toPath());
        new File(live, "live").mkdir();
        // The live playlist refers to segments by root path, e.g. /seg0.ts, so they resolve to the
        // directory root rather than to live/.
        Files.write(new File(live, "live/index.m3u8").toPath(), PLAYLIST.replace("seg0", "/seg0").getBytes());
        host.start(live, "vmap.xml");
    }

    /** The broadcast's live playlist gets its second segment. */
    private void growBySegment() throws Exception {
        // Rewrites the whole file: PLAYLIST plus a seg1 entry, with every "seg" turned into
        // "/seg", so it lists /seg0.ts and /seg1.ts.
        Files.write(new File(live, "live/index.m3u8").toPath(), (PLAYLIST + "#EXTINF:1.0,\nseg1.ts\n").replace("seg", "/seg").getBytes());
    }

    @Test
    public void aStalledStreamAsksToStandByAndPlaysOnWhenItGrows() throws Exception {
        broadcast("[]");
        assertEquals("Technical difficulties, please stand by.", host.shownMessage());

        growBySegment();
        final TextView message = host.activity.findViewById(R.id.message);
        Idle.until("the stream again", 10000, () -> message.getVisibility() != TextView.VISIBLE
                && host.activity.controller.playingContent());
    }

    @Test
    public void playPressedWhileStandingByStillResumesAfterALaterPause() throws Exception {
        broadcast("[]");
        assertEquals("Technical difficulties, please stand by.", host.shownMessage());
        final VolarPlayerController controller = host.activity.controller;
        // Pressed while the stall message is up, before the stream can go on.
        controller.resume();
        growBySegment();
        Idle.until("the stream again", 10000, () -> controller.playingContent());

        // Pausing after the recovery checks that the earlier resume left nothing that blocks the
        // next one.
        controller.pause();
        Idle.until("the pause", 5000, () -> !controller.playingContent());
        controller.resume();
        Idle.until("the stream after the pause", 5000, () -> controller.playingContent());
    }

    @Test
    public void aStreamEndInTheTimedMetadataMakesTheStallAStop() throws Exception {
        // The countdown item with event streamEnd is the one that should turn the stall into a
        // stop.
        broadcast("[{\"id\":1},{\"type\":\"countdown\",\"event\":\"streamEnd\"}]");
        assertEquals("Broadcaster has stopped the stream", host.shownMessage());
    }
}
