/*
 * Runs the example host Activity through a whole VMAP and checks the order of players, the
 * buffering estimate, the ad tracking requests and the analytics actions queued in memory.
 * HostActivity builds the view and the controller in onCreate from the static vmapURI, so that
 * value has to be in place before the activity is created. The test polls until the activity
 * finishes; on each poll it prints any change of message, time or active player and records the
 * run of active players with repeats folded together.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.util.VVBuffering;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example host app: one Activity that puts a VVPlayerView on screen and loads a VMAP from the
 * stand-in broadcaster and ad server (stubs/server/samples), printing what the player shows until
 * the activity finishes. Run it with: mvn test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    public static class HostActivity extends Activity {
        /**
         * Static and read in onCreate, so it is shared by every instance and must be set before
         * creation.
         */
        static String vmapURI;
        VVPlayerView playerView;
        VolarPlayerController controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            playerView = new VVPlayerView(this);
            setContentView(playerView);
            // The builder gets the VMAP address and the view first; load() comes last and returns
            // the controller.
            controller = new VolarPlayerController.Builder(this).setVmapURI(vmapURI).setPlayerView(playerView).load();
        }
    }

    @Test
    public void playsPrerollContentMidrollAndPostrollThenFinishes() throws Exception {
        // Seeds 64 samples of 100 ms, so the estimate would read 0.1 s unless the players add
        // samples of their own.
        for (int i = 0; i < 64; i++)
            VVBuffering.addBufferingMeasurement(100);
        HostApp host = new HostApp();
        host.start("vmap.xml");
        final HostActivity activity = host.activity;
        final TextView message = activity.findViewById(R.id.message);
        final TextView time = activity.findViewById(R.id.time_text);
        // Starts with "" so that reading the last entry never fails on the first poll.
        final List<String> shown = new ArrayList<String>(Arrays.asList(""));
        final List<String> activePlayers = new ArrayList<String>();

        Idle.until("the activity to finish", 60000, () -> {
            VVBasicPlayer active = activity.controller.getActivePlayer();
            String which = active == null ? "none" : active == activity.controller.getContentPlayer() ? "content" : "ad";
            String now = String.format("message=[%s] time=[%s] active=[%s]",
                    message.getVisibility() == TextView.VISIBLE ? message.getText() : "", time.getText(), which);
            if (!now.equals(shown.get(shown.size() - 1))) {
                System.out.println("PlayerExample " + now);
                shown.add(now);
            }
            // "none" is skipped and repeats are folded, so preroll, content, midroll, content and
            // postroll read as ad, content, ad, content, ad.
            if (!which.equals("none") && (activePlayers.isEmpty() || !activePlayers.get(activePlayers.size() - 1).equals(which)))
                activePlayers.add(which);
            return activity.isFinishing();
        });
        assertEquals(Arrays.asList("ad", "content", "ad", "content", "ad"), activePlayers);
        // each player's preroll puts its own buffering sample in place of a 100 ms one, however
        // short its loading was
        assertTrue(VVBuffering.bufferingEstimate() + " s", VVBuffering.bufferingEstimate() != 0.1f);
        // Each of the six tracking events must have reached the server at least once under
        // /track/.
        for (String event : new String[] { "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete" })
            assertTrue(event, host.server.requests.stream().anyMatch(r -> r.startsWith("GET /track/" + event)));

        List<String> queued = new ArrayList<String>();
        // Reaches by reflection into the master controller's vmap, then its kinesis object, and
        // reads the action of each message it holds.
        Object kinesis = Fields.get(Fields.get(activity.controller.getMasterController(), "vmap"), "kinesis");
        for (Object msg : (List<?>) Fields.get(kinesis, "messages"))
            queued.add((String) Fields.get(msg, "action")); // Kinesis can't be reached from here
        // containsAll lets other actions and repeats appear in the queue.
        assertTrue(queued.toString(), queued.containsAll(Arrays.asList("firstload", "heartbeat", "tsdownload")));
        host.stop();
    }
}
