/*
 * Puts a VVPlayerView in a bare activity and checks that building it creates every listed child
 * view. It then measures, lays out and draws the seek bar onto a 400 by 40 bitmap, so any
 * exception in its drawing code fails the test.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obteto.mobilesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VVPlayerViewTest {

    @Test
    public void inflatesItsControlsAndDrawsTheSeekBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VVPlayerView view = new VVPlayerView(activity);
        activity.setContentView(view);

        int[] ids = { R.id.frame, R.id.surfaces_rel_layout, R.id.initial_video_surface, R.id.splash_image,
                R.id.loading_view, R.id.message, R.id.qos_overlay, R.id.controls, R.id.play_pause, R.id.rewind,
                R.id.slowmo, R.id.scale_button, R.id.time_text, R.id.seeker_view, R.id.bitrate_spinner };
        for (int id : ids) {
            // The resource entry name serves as the failure message, so a missing view is named.
            assertNotNull(activity.getResources().getResourceEntryName(id), view.findViewById(id));
        }

        View seeker = view.findViewById(R.id.seeker_view);
        seeker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        seeker.layout(0, 0, 400, 40);
        Bitmap bitmap = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        // Drawing runs the seek bar's own drawing code on the laid-out size.
        seeker.draw(new Canvas(bitmap));
        assertTrue(seeker.getMeasuredWidth() == 400);
    }
}
