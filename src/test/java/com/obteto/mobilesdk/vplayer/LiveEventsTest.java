/*
 * Feeds Pusher channel messages straight into VVPusherClient's channel object, with no network
 * connection, and checks which delegate callbacks and player actions follow. The first test uses
 * two clients, one made with streaming false and one with true, to show that start is delivered
 * once and only to the non-streaming one, and that nothing arrives after disconnect. The host-app
 * tests take the client the master controller made for a VMAP. They check that start plays offline
 * content, that refresh, reload and test_start fetch the VMAP again, and that stop and test_stop
 * set the stream-end warning.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.util.VVPusherClient;
import com.pusher.client.channel.impl.ChannelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveEventsTest {

    /** What Pusher's connection does with a message for the channel. */
    private static void deliver(VVPusherClient client, String channel, String event) throws Exception {
        ((ChannelImpl) Fields.get(client, "mChannel")).onMessage(event,
                "{\"event\":\"" + event + "\",\"channel\":\"" + channel + "\",\"data\":\"{}\"}");
    }

    /**
     * Records each callback's event name in call order; the copy-on-write list lets the test
     * thread read it while callbacks may append from another thread.
     */
    private static class Recorder implements VVPusherClient.VVPusherDelegate {
        final List<String> events = new CopyOnWriteArrayList<String>();
        public void onStart() { events.add("start"); }
        public void onStop() { events.add("stop"); }
        public void onTestStart() { events.add("test_start"); }
        public void onTestStop() { events.add("test_stop"); }
        public void onArchiving() { events.add("archiving"); }
        public void onArchived() { events.add("archived"); }
        public void onRefresh() { events.add("refresh"); }
        public void onReload() { events.add("reload"); }
    }

    @Test
    public void channelEventsReachTheDelegateStartOnceAndOnlyWhenNotStreaming() throws Exception {
        Recorder offline = new Recorder(), streaming = new Recorder();
        // The third argument is the streaming flag; only the client made with false is expected to
        // report start.
        VVPusherClient offlineClient = new VVPusherClient("key", "c1", false);
        VVPusherClient streamingClient = new VVPusherClient("key", "c2", true);
        offlineClient.setDelegate(offline);
        streamingClient.setDelegate(streaming);

        deliver(offlineClient, "c1", "start");
        deliver(streamingClient, "c2", "start");
        // Waits for the first start before the loop, so the start in the loop is a second one for
        // the offline client.
        Idle.until("the start", 5000, () -> offline.events.contains("start"));
        for (String event : new String[] { "start", "stop", "refresh", "reload", "test_start", "test_stop", "archiving" }) {
            deliver(offlineClient, "c1", event);
            deliver(streamingClient, "c2", event);
        }
        // Offline gets 7: the first start plus the six other loop events, with the repeated start
        // dropped; streaming gets just those six.
        Idle.until("the events", 5000, () -> offline.events.size() == 7 && streaming.events.size() == 6);
        assertEquals("[start, stop, refresh, reload, test_start, test_stop, archiving]", offline.events.toString());
        assertTrue(!streaming.events.contains("start"));

        offlineClient.disconnect();
        deliver(offlineClient, "c1", "stop");
        // A fixed pause, because the check is that nothing arrives and so there is no event to
        // wait for.
        Thread.sleep(300);
        // Still 7: the stop delivered after disconnect did not reach the delegate.
        assertEquals(7, offline.events.size());
        streamingClient.disconnect();
    }

    @Test
    public void startAfterAnOfflineVmapPlaysTheContent() throws Exception {
        HostApp host = new HostApp();
        host.start("vmap-offline.xml");
        assertEquals("Broadcaster is not currently streaming", host.shownMessage());
        // Serves the same VMAP marked streaming and autoplay, so a fetch made after start finds
        // the broadcast live.
        host.server.answer("/vmap-offline.xml", 200, host.server.sample("vmap-offline.xml").replace("streaming=\"false\"", "streaming=\"true\" autoplay=\"true\""));
        VVMasterController master = host.activity.controller.getMasterController();
        // The client appears some time after the VMAP loads, so the test polls the private field
        // until it is set.
        Idle.until("the live events", 5000, () -> Fields.get(master, "pusherClient") != null);
        deliver((VVPusherClient) Fields.get(master, "pusherClient"), "broadcast-offline", "start");
        Idle.until("the content", 20000, () -> host.activity.controller.playingContent());
        host.stop();
    }

    @Test
    public void refreshReloadAndTestStartReloadTheVmapStopsWarnOfTheEnd() throws Exception {
        HostApp host = new HostApp();
        host.start("vmap-events.xml");
        Idle.until("the content", 20000, () -> host.activity.controller.playingContent()
                && Fields.get(host.activity.controller.getMasterController(), "pusherClient") != null);
        VVMasterController master = host.activity.controller.getMasterController();
        VVPusherClient client = (VVPusherClient) Fields.get(master, "pusherClient");

        for (String event : new String[] { "refresh", "reload", "test_start" })
            deliver(client, "broadcast-events", event);
        // each waits 1 to 10 s before it loads the VMAP again
        Idle.until("three reloads", 15000,
                () -> host.server.requests.stream().filter(r -> r.startsWith("GET /vmap-events.xml")).count() >= 4);

        Field warning = VVMasterController.class.getDeclaredField("_streamEndWarning");
        warning.setAccessible(true);
        for (String event : new String[] { "stop", "test_stop" }) {
            // Clears the private warning flag so that each event's effect is seen on its own.
            warning.set(master, false);
            // each reloaded VMAP connects a new client
            Idle.until(event + " to warn", 5000, () -> {
                // Delivering inside the poll reads pusherClient again each time, so the event
                // reaches whichever client the latest reload made.
                deliver((VVPusherClient) Fields.get(master, "pusherClient"), "broadcast-events", event);
                return (Boolean) warning.get(master);
            });
        }
        host.stop();
    }
}
