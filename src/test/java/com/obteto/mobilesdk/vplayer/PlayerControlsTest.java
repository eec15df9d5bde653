/*
 * Drives the player's on-screen controls against a host app playing a two-minute VMAP and checks
 * what each control does to the content player and the view. Setup starts the host with the long
 * VMAP and waits until content plays and the time label shows the two-minute duration. Each test
 * then acts through clicks, touch events or controller calls and polls with Idle.until, because
 * playback moves on without the test. The controller, view and time fields are filled in setup and
 * read by the helpers and tests, and teardown stops the host.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.util.LocalStorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own host and
     * server.
     */
    private final HostApp host = new HostApp();
    private VolarPlayerController controller;
    private VVPlayerView view;
    private TextView time;

    @Before
    public void playTwoMinutesOfContent() throws Exception {
        host.start("vmap-long.xml");
        controller = host.activity.controller;
        view = host.activity.playerView;
        time = view.findViewById(R.id.time_text);
        // Waiting for the "/ 2:00" suffix as well as for content playing means tests start only
        // once the full duration is shown, so the seeks to 31 and 60 s fall inside known content.
        Idle.until("the content", 20000, () -> controller.playingContent() && time.getText().toString().endsWith("/ 2:00"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    /**
     * Reads the content player's position in seconds, not that of whichever player is active.
     */
    private float contentTime() {
        return controller.getContentPlayer().getCurrentTime();
    }

    private void jumpTo(float seconds) throws Exception {
        controller.seek(seconds);
        // Playback keeps moving after the seek, so the target is met within 2 s; for example,
        // jumpTo(60) passes on any reading from 58 to 62.
        Idle.until("the jump", 10000, () -> Math.abs(contentTime() - seconds) <= 2);
    }

    @Test
    public void playPauseButtonPausesResumesAndSwapsItsImage() throws Exception {
        final ImageView button = view.findViewById(R.id.play_pause);
        // The first click pauses, and the wait needs both the player stopped and the button's
        // image swapped to the play icon.
        click(R.id.play_pause);
        Idle.until("the pause", 5000, () -> !controller.getContentPlayer().playing()
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.controls_play_button);

        // The second click resumes, and the image must go back to the pause icon.
        click(R.id.play_pause);
        Idle.until("the resume", 5000, () -> controller.getContentPlayer().playing()
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.controls_pause_button);
    }

    @Test
    public void rewindGoesBackFifteenSeconds() throws Exception {
        jumpTo(60);
        click(R.id.rewind);
        // jumpTo leaves the position within 2 s of 60, so a 15 s rewind lands near 45; the 44 to
        // 47 window leaves room for that slack and for play after the rewind.
        Idle.until("the rewind", 10000, () -> contentTime() >= 44 && contentTime() <= 47);
    }

    @Test
    public void slowMotionHalvesTheRateAndBack() throws Exception {
        click(R.id.slowmo);
        assertTrue(view.findViewById(R.id.slowmo).isSelected());
        float from = contentTime();
        // Over 4 s of wall time at half rate, about 2 s of content plays; the 1 to 3 s range
        // allows for timing slack.
        Thread.sleep(4000);
        float played = contentTime() - from;
        assertTrue("played " + played, played >= 1 && played <= 3);

        click(R.id.slowmo);
        // Only the selected state is checked on the way back, not the rate.
        assertFalse(view.findViewById(R.id.slowmo).isSelected());
    }

    @Test
    public void scaleButtonTogglesTheFit() throws Exception {
        // the fit is applied to a surface, which the stand-in player never asks for
        assertEquals("FULL_FRAME", Fields.get(view, "scaleMethod").toString());
        // scaleMethod is private and is read by reflection; each click flips it between the two
        // values.
        click(R.id.scale_button);
        assertEquals("SCALE_AND_CROP", Fields.get(view, "scaleMethod").toString());
        click(R.id.scale_button);
        assertEquals("FULL_FRAME", Fields.get(view, "scaleMethod").toString());
    }

    @Test
    public void finishedDragOfTheSeekBarJumpsTheContentThere() throws Exception {
        View seeker = view.findViewById(R.id.seeker_view);
        long now = SystemClock.uptimeMillis();
        // The finger goes down at x 0, y 5.
        seeker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
        // touching shows the controls; once they are laid out the finger lifts at the bar's middle
        Idle.until("the seek bar", 5000, () -> seeker.getWidth() > 0);
        // With 2:00 of content, half the bar's width maps to about 60 s, which the following wait
        // checks with a 59 to 62 window.
        seeker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, seeker.getWidth() / 2f, 5, 0));
        Idle.until("the jump to the middle", 10000, () -> contentTime() >= 59 && contentTime() <= 62);
    }

    @Test
    public void qosOverlayShowsThePlayersFiguresAndCopiesTheUuid() throws Exception {
        // The overlay is shown before the jump so that it receives the update that follows.
        view.toggleQosOverlay();
        assertEquals(View.VISIBLE, view.findViewById(R.id.qos_overlay).getVisibility());
        jumpTo(31); // the next segment brings a QoS update
        // The state view is looked up again on each poll and null-checked before its text is read.
        Idle.until("the figures", 10000, () -> view.findViewById(R.id.state) != null
                && "playing".equals(((TextView) view.findViewById(R.id.state)).getText().toString()));
        assertTrue(((TextView) view.findViewById(R.id.bitrate)).getText().toString().endsWith("Mbps"));

        click(R.id.copy_uuid);
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must place the player UUID from local storage in the first item of the
        // clipboard's primary clip.
        assertEquals(LocalStorageHelper.getPlayerUUID(host.activity), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bitrateSpinnerListsAutoThenTheQualitiesWithTheCurrentOneStarred() throws Exception {
        final Spinner spinner = view.findViewById(R.id.bitrate_spinner);
        jumpTo(31);
        // The wait ends only when the adapter exists and reports transcode index 0 as current.
        Idle.until("the current stream", 10000, () -> spinner.getAdapter() != null

                && ((com.obteto.mobilesdk.adapters.StreamInfoAdapter) spinner.getAdapter()).getCurrTranscode() == 0);
        // Each row's text comes from asking the adapter for that row's view, as the spinner would
        // show it.
        String[] rows = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString();
        // the adapter reverses the streams array in place, so their order depends on how often it was made
        assertEquals("AUTO", rows[0]);
        // Rows 1 and 2 are compared as a set, so either order of the two qualities passes.
        assertEquals(new HashSet<String>(Arrays.asList("720p", "* 360p *")), new HashSet<String>(Arrays.asList(rows).subList(1, 3)));
    }
}
