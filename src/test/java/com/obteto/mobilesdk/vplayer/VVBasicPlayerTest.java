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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VVBasicPlayerTest {
    private StubServer server;
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Exception loadError;

    private final VVBasicPlayerDelegate delegate = new VVBasicPlayerDelegate() {
        public void bufferCompleteWithError(VVBasicPlayer player, Exception error) {
            loadError = error;
            events.add("bufferComplete");
        }
        public void playerReachedEndWithError(VVBasicPlayer player, Exception error) {
            events.add("reachedEnd");
        }
        public void playerStalledWithError(VVBasicPlayer player, Exception error) {}
        public void playerBuffering(VVBasicPlayer player, boolean isBuffering) {}
        public void playerRecoveredFromStall(VVBasicPlayer player) {}
        public void timedMetaData(VVBasicPlayer player, JSONObject data) {}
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
        player.addOffsetObserver(0.3f, new Function() {
            public void call(Object... args) {
                events.add("offset");
            }
        });
        player.addEndObserver(new Function() {
            public void call(Object... args) {
                events.add("endObserver");
            }
        });
        Idle.until("the end", 10000, () -> events.contains("endObserver"));

        assertNull(loadError);
        assertEquals("bufferComplete", events.get(0));
        assertTrue(events.indexOf("offset") < events.indexOf("reachedEnd"));
        assertEquals(1f, player.getDuration(), 0f);
        assertTrue(server.requests.contains("GET /ad/ad_1.ts"));
        player.cancel();
    }

    @Test
    public void urlThatIsNotMediaReportsAPlaybackError() throws Exception {
        VVBasicPlayer.bufferedPlayerFromURL(activity, server.url("content/missing.m3u8"), delegate, true);
        Idle.until("the load", 10000, () -> events.contains("bufferComplete"));
        assertEquals("Playback Error", loadError.getMessage());
    }
}
