/*
 * Checks player rules that span the controller and its helpers: the live label and ignored rewind
 * near a live edge, refusing to fetch an https VMAP from a plain HTTP server, carrying on after a
 * failed VMAP refresh, and the ad-break countdown's ticks. Each test makes its own host or timer,
 * acts, and waits on wall-clock conditions with Idle.until.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.vast.VVCountdownTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void liveContentWithinThirtyFiveSecondsOfItsEdgeShowsLiveAndIgnoresRewind() throws Exception {
        HostApp host = new HostApp();
        host.start("vmap-live.xml");
        final VolarPlayerController controller = host.activity.controller;
        final TextView time = host.activity.findViewById(R.id.time_text);
        // The label reads "Live" while play is near the live edge.
        Idle.until("the live label", 20000, () -> "Live".equals(time.getText().toString()));
        float before = controller.getContentPlayer().getCurrentTime();

        host.activity.findViewById(R.id.rewind).performClick();
        // A 15 s rewind would drop the position below its reading before the click, so moving a
        // second forward shows the rewind was ignored.
        Idle.until("a second of play", 5000, () -> controller.getContentPlayer().getCurrentTime() >= before + 1);
        assertEquals("Live", time.getText().toString());
        host.stop();
    }

    @Test
    public void aSecureVmapAddressIsNotSentOverPlainHttp() throws Exception {
        HostApp host = new HostApp();
        host.serve(new File("stubs/server/samples"));
        // Only the scheme is changed, so host and path stay the same.
        host.open(host.server.url("vmap.xml").replace("http:", "https:"));
        // the stand-in broadcaster speaks plain HTTP only
        assertEquals("VMAP failed to load", host.shownMessage());
        // The request log must hold no GET for /vmap.xml.
        assertFalse(host.server.requests.toString(), host.server.requests.stream().anyMatch(r -> r.startsWith("GET /vmap.xml")));
        host.stop();
    }

    @Test
    public void aVmapRefreshThatFailsKeepsTheVmapForSeeksAndTheEnd() throws Exception {
        HostApp host = new HostApp();
        host.start("vmap.xml");
        final VolarPlayerController controller = host.activity.controller;
        Idle.until("the content", 20000, () -> controller.playingContent());
        // The served folder has no missing.xml, so the refresh gets a 404.
        controller.getMasterController().refreshVMAP(host.server.url("missing.xml"));
        final long asked = System.currentTimeMillis();
        // There is no event for a failed refresh, so the test gives it one second of wall time.
        Idle.until("the failed refresh", 5000, () -> System.currentTimeMillis() > asked + 1000);
        assertTrue(host.server.requests.stream().anyMatch(r -> r.startsWith("GET /missing.xml")));
        // a seek looks through the VMAP's breaks
        controller.seek(0.5);
        // Reaching the post-roll and the finish after the seek needs the VMAP loaded first, since
        // the refresh failed.
        Idle.until("the post-roll and the end", 60000, () -> host.activity.isFinishing());
        host.stop();
    }

    @Test
    public void adBreakCountdownTicksEverySecondDownToZero() throws Exception {
        final List<Float> remaining = new CopyOnWriteArrayList<Float>();
        // Ticks every 1 s over a 3 s break; the callback's first argument is the time remaining as
        // a Float.
        VVCountdownTimer.timerWithInterval(1f, 3f, new Function() {
            public void call(Object... args) {
                remaining.add((Float) args[0]);
            }
        });
        Idle.until("the end of the break", 6000, () -> remaining.contains(0f));
        // Values must strictly fall, and at least three must arrive; for example, 2, 1, 0 passes.
        assertTrue(remaining.toString(), remaining.size() >= 3);
        for (int i = 1; i < remaining.size(); i++)
            assertTrue(remaining.toString(), remaining.get(i) < remaining.get(i - 1));

        // a break shorter than the tick only finishes, after a pause too
        remaining.clear();
        // The 0.5 s break is shorter than the 1 s tick.
        VVCountdownTimer shortBreak = VVCountdownTimer.timerWithInterval(1f, 0.5f, new Function() {
            public void call(Object... args) {
                remaining.add((Float) args[0]);
            }
        });
        // Stopping after 100 ms and resuming checks that a pause does not add an extra tick.
        Thread.sleep(100);
        shortBreak.stop();
        shortBreak.resume();
        Idle.until("the end of the short break", 3000, () -> !remaining.isEmpty());
        // Exactly one value, 0, must be reported.
        assertEquals(Arrays.asList(0f), remaining);
    }
}
