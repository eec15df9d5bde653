/*
 * Starts the example host activity on a VMAP URL served by a StubServer, and tears both down. The
 * order is serve and then open: the server must exist to give its URL, and the activity reads the
 * static vmapURI as it is set up. open also installs an Idle.state supplier that builds a string
 * from the activity's controller and player view.
 */
package com.obteto.mobilesdk.vplayer;

import android.widget.TextView;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;
import com.obteto.stubs.StubServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

/**
 * Starts the example host app (PlayerExample.HostActivity) on a VMAP of the stand-in broadcaster.
 */
class HostApp {
    StubServer server;
    PlayerExample.HostActivity activity;

    void start(String vmap) throws IOException {
        // The default directory holds the shared sample VMAPs and media.
        start(new File("stubs/server/samples"), vmap);
    }

    void start(File broadcaster, String vmap) throws IOException {
        serve(broadcaster);
        open(server.url(vmap));
    }

    void serve(File broadcaster) throws IOException {
        server = new StubServer(broadcaster);
        // Answers ad tracking requests with an empty 200.
        server.answer("/track/", 200, "");
    }

    /** Starts the host app on the given VMAP address. */
    void open(String vmapURI) {
        // Static, so it must be set before buildActivity, and it stays in place for every activity
        // built afterwards.
        PlayerExample.HostActivity.vmapURI = vmapURI;
        activity = Robolectric.buildActivity(PlayerExample.HostActivity.class).setup().get();
        Idle.state = () -> {
            // Evaluated at each call, so it reports the state at that moment; content can still be
            // null before a content player exists.
            VolarPlayerController c = activity.controller;
            VVBasicPlayer content = c.getContentPlayer();
            return "time=" + ((TextView) activity.findViewById(R.id.time_text)).getText()
                    + " spinnerShown=" + activity.findViewById(R.id.loading_view).isShown()
                    + " active=" + c.getActivePlayer() + " content=" + content
                    + " contentState=" + (content == null ? null : content.getState())
                    + " listeners=" + (content == null ? null : Fields.get(content, "_mpegListeners"))
                    + " seeking=" + c.isSeeking() + " inAd=" + c.inAdBreak()
                    + " tracking=" + Fields.get(activity.playerView, "mTracking")
                    + " visible=" + Fields.get(activity.playerView, "mVisiblePlayer");
        };
    }

    /** Waits for the player view to show a message, and gives its text. */
    String shownMessage() throws Exception {
        final TextView message = activity.findViewById(R.id.message);
        // The text is read only once the message view has become visible, up to 20 s.
        Idle.until("a message", 20000, () -> message.getVisibility() == TextView.VISIBLE);
        return message.getText().toString();
    }

    void stop() {
        // Either can be unset if start failed partway, so each is checked before it is stopped.
        if (activity != null && activity.controller != null)
            activity.controller.shutdown();
        if (server != null)
            server.stop();
    }
}
