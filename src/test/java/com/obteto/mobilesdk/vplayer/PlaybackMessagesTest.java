/*
 * Starts the host app on sample VMAPs that are offline, broken or missing, and checks the message
 * the player view shows for each, plus the offline poster. The last test waits until an ad player
 * and a content player both exist, then checks that shutdown uninitializes both and leaves nothing
 * playing.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackMessagesTest {
    private final HostApp host = new HostApp();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void broadcastThatIsNotStreamingShowsSoAndItsPoster() throws Exception {
        host.start("vmap-offline.xml");
        assertEquals("Broadcaster is not currently streaming", host.shownMessage());
        final ImageView splash = host.activity.findViewById(R.id.splash_image);
        // The cast expects the splash drawable to be a BitmapDrawable; the wait ends once it holds
        // a bitmap.
        Idle.until("the poster", 5000, () -> ((BitmapDrawable) splash.getDrawable()).getBitmap() != null);
    }

    @Test
    public void contentThatFailsToLoadShowsItsError() throws Exception {
        host.start("vmap-broken.xml");
        assertEquals("Playback Error", host.shownMessage());
    }

    @Test
    public void vmapThatFailsToLoadShowsSo() throws Exception {
        // A path the sample directory does not have.
        host.start("no-such-vmap.xml");
        assertEquals("VMAP failed to load", host.shownMessage());
    }

    @Test
    public void shutdownStopsEveryPlayer() throws Exception {
        host.start("vmap.xml");
        final VolarPlayerController controller = host.activity.controller;
        // Waits until both an active player and a content player exist; with vmap.xml the active
        // one is taken to be the pre-roll ad.
        Idle.until("the pre-roll", 20000, () -> controller.getActivePlayer() != null && controller.getContentPlayer() != null);
        VVBasicPlayer ad = controller.getActivePlayer(), content = controller.getContentPlayer();
        assertNotNull(ad);

        controller.shutdown();
        // each player is released: its native player is freed
        Idle.until("the players to stop", 5000, () -> ad.getState().equals("uninitialized") && content.getState().equals("uninitialized"));
        // The controller as a whole must also report not playing, not only each player.
        assertFalse(ad.playing() || content.playing() || controller.playing());
    }
}
