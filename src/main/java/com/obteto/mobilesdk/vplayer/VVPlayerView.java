/*
 * Hosts the video player UI: it inflates the controls layout, listens to FFmpegPlayer instances as
 * their FFmpegListener, and keeps a pool of VVSurfaceView render targets, each mapped to the
 * player that owns it or to null when free. Players get surfaces through onFFAcquireSurface.
 * setActivePlayer then switches which player's view is shown, bringing it to the front and
 * swapping alpha only once it has drawn a frame. Player callbacks can arrive off the UI thread, so
 * widget changes are posted through runOnUiThread, which needs the context to be an Activity.
 * Touches show the controls and a release starts a delayed fade. For live content, the time label
 * reads "Live" within 35 seconds of the end.
 */
package com.obteto.mobilesdk.vplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Debug;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.Volar;
import com.obteto.mobilesdk.adapters.QosAdapter;
import com.obteto.mobilesdk.adapters.StreamInfoAdapter;
import com.obteto.mobilesdk.ffmpeg.FFmpegListener;
import com.obteto.mobilesdk.ffmpeg.FFmpegPlayer;
import com.obteto.mobilesdk.ffmpeg.FFmpegStreamInfo;
import com.obteto.mobilesdk.ffmpeg.NotPlayingException;
import com.obteto.mobilesdk.util.AutoLayoutView;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.SeekerView;
import com.obteto.mobilesdk.util.VVUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the listener for its own buttons, the seeker, the bitrate spinner, touch events and
 * every player that has acquired a surface. Every runOnUiThread call casts the context to
 * Activity, so the view must be created with an Activity.
 */
public class VVPlayerView extends RelativeLayout implements View.OnClickListener,
        FFmpegListener, SeekerView.OnSeekListener, AdapterView.OnItemSelectedListener,
        View.OnTouchListener {

    /**
     * Picks how refitSurfaceView sizes the surface: FULL_FRAME fits the whole video inside the
     * screen, and CROP fills the screen while overflowing on one axis. toString gives the label
     * string rather than the constant name.
     */
    private enum ScaleMethod {
        CROP("SCALE_AND_CROP"), FULL_FRAME("FULL_FRAME");

        private final String string;

        ScaleMethod(String string){
            this.string = string;
        }

        @Override
        public String toString(){
            return string;
        }
    }

    private ImageView splashImage;
    private TextView messageText;
    private TextView timeText;
    private ImageView mPlayPauseButton;
    private ViewPager qosOverlay;
    private QosAdapter qosAdapter;
    private Spinner mBitrateSpinner;
    private View mRewindButton;
    private View mSlowmoButton;
    private View mScaleButton;
    private RelativeLayout mVideoSurfaceContainer;

    private SeekerView mSeekerView;
    private AutoLayoutView mControlsView;
    private FrameLayout frameLayout;
    private View mLoadingView;
    /**
     * Only the first "Live" label from onFFUpdateTime uses a wrap-content width. Later ones pin
     * the label's current width, so the controls row does not shift.
     */
    private boolean firstTimeText = true;
    /**
     * Records whether the content player's label read "Live", so setActivePlayer can put "Live"
     * back after an ad or other player was shown.
     */
    private boolean lastContentTextWasLive = false;
    private AlphaAnimation fadeAnimation;
    /**
     * With a 1000 ms duration and a 3000 ms start offset, controls hidden by hideControls vanish
     * about 4 seconds after the call.
     */
    private final long FADE_DURATION = 1000;
    private final long FADE_DELAY = 3000;
    private Context context;
    private VolarPlayerController controller;
    /**
     * True while the user drags the seeker. It stops onFFUpdateTime from overwriting the label
     * until onProgressChange reports the drag finished.
     */
    private boolean mTracking = false;
    private boolean slowMo = false;
    /**
     * The last spinner position whose stream switch succeeded. A failed switch resets the spinner
     * to it.
     */
    private int mBitrateSpinnerSelectedPosition = 0;
    private ScaleMethod scaleMethod = ScaleMethod.FULL_FRAME;
    private StreamInfoAdapter mBitrateAdapter;
    /**
     * Last time in microseconds reported by the active player. onProgressChange passes it as the
     * start point of a user jump.
     */
    private long mCurrentTimeUs;
    /**
     * Wall-clock milliseconds of the last label refresh, used to throttle onFFUpdateTime to one
     * refresh per 500 ms.
     */
    private long lastTimeUpdate;
    private Handler handler = new Handler();
    /**
     * Keys are surface views and values are the owning player, or null when the view is free. The
     * shown code only adds keys or resets values, so the pool grows and never shrinks.
     */
    private Map<VVSurfaceView, Object> mSurfaceViews = new HashMap<>();
    /**
     * The surface view currently faded in and the player flagged as displayed.
     * makeActiveSurfaceVisible and setActivePlayer update them.
     */
    private VVSurfaceView mVisibleSurfaceView = null;
    private FFmpegPlayer mVisiblePlayer = null;
    /**
     * Only read for the startup log message here.
     */
    private static final boolean RECYCLE_SURFACES = true;
    /**
     * In microseconds, so 35,000,000 is 35 seconds. Places that compare times in seconds divide it
     * by 1,000,000 to get 35.
     */
    private static final int LIVE_THRESH = 35000000;

    public VVPlayerView(Context context) {
        this(context, null, 0);
    }

    public VVPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, and setupView runs before any other method can touch the widget
     * fields.
     */
    public VVPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        Log.i("VVPlayerView VVSurfaceView recycling is %s.", (RECYCLE_SURFACES)?"enabled":"disabled");
        setupView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only a real size change triggers a refit. It is posted with a 100 ms delay, so it runs
        // after this layout pass has returned. refitSurfaceView does nothing while no player is
        // visible.
        if (changed) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    refitSurfaceView(mVisiblePlayer);
                }
            }, 100);
        }
    }

    /**
     * Clears the splash, shows the loading spinner and hides any message. The last two steps are
     * posted to the UI thread.
     */
    protected void reset() {
        Log.i("VVPlayerView reset");
        splashImage.setImageBitmap(null);
        setSpinnerVisible(true);
        hideMessages();
    }

    /**
     * Binds each child from the inflated layout to its field and registers this view as click,
     * touch and seek listener. Every later method assumes these fields are non-null.
     */
    private void setupView() {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.vv_player_view, this);
        setOnTouchListener(this);

        mSeekerView = (SeekerView) findViewById(R.id.seeker_view);
        mSeekerView.setOnProgressChangeListener(this);

        qosOverlay = (ViewPager) findViewById(R.id.qos_overlay);
        qosAdapter = new QosAdapter(context);
        qosOverlay.setAdapter(qosAdapter);
        messageText = (TextView) findViewById(R.id.message);
        timeText = (TextView) findViewById(R.id.time_text);

        mPlayPauseButton = (ImageView) findViewById(R.id.play_pause);
        mPlayPauseButton.setOnClickListener(this);
        mRewindButton = findViewById(R.id.rewind);
        mRewindButton.setOnClickListener(this);
        mSlowmoButton = findViewById(R.id.slowmo);
        mSlowmoButton.setOnClickListener(this);
        mScaleButton = findViewById(R.id.scale_button);
        mScaleButton.setOnClickListener(this);
        mControlsView = (AutoLayoutView) findViewById(R.id.controls);
        // Returns false so the touch is not consumed and the control buttons inside still get it.
        // Every touch there also cancels a pending fade.
        mControlsView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
              showControls();
              return false;
            }
          });
        mLoadingView = findViewById(R.id.loading_view);
        splashImage = (ImageView) findViewById(R.id.splash_image);

        mBitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner);
        // Starts hidden. Its adapter and selection listener are attached in onFFDataSourceLoaded.
        mBitrateSpinner.setVisibility(GONE);

        mPlayPauseButton.setImageResource(R.drawable.controls_play_button);
        mPlayPauseButton.setEnabled(true);

        // The layout's own surface view seeds the pool as a free entry, so the first acquisition
        // reuses it instead of creating a view.
        mSurfaceViews.put((VVSurfaceView) findViewById(R.id.initial_video_surface), null);
        mVideoSurfaceContainer = (RelativeLayout) findViewById(R.id.surfaces_rel_layout);
        frameLayout = (FrameLayout) findViewById(R.id.frame);
    }

    /**
     * Must run before player callbacks, clicks or progress changes, which dereference the
     * controller without a null check. It also seeds the "Live" memory from the content type.
     */
    protected void setController(VolarPlayerController controller) {
        this.controller = controller;
        lastContentTextWasLive = controller.isLiveContent();
        qosAdapter.setController(controller);
    }

    // The surface-view map is used from the UI and player threads; these methods hold the view's
    // lock for it, and take no surface-view lock while holding it.
    private synchronized VVSurfaceView getSurfaceByPlayerAndSurface(Object player, Surface surface) {
        // Matches the player by identity and the surface through holdsSurface. It returns the
        // first matching view, or null when the player holds no view for that surface.
        VVSurfaceView ret = null;
        for (Map.Entry<VVSurfaceView, Object> entry : mSurfaceViews.entrySet()) {
            if (entry.getValue() == player &&
                entry.getKey().holdsSurface(surface)) {
                ret = entry.getKey();
                break;
            }
        }
        return ret;
    }

    /**
     * True when no entry maps to this player. acquireSurfaceForPlayer uses it to register the
     * listener once, and setActivePlayer uses it to decide whether to acquire.
     */
    private synchronized boolean playerHoldsNoSurfaces(Object player) {
        boolean ret = true;
        for (Map.Entry<VVSurfaceView, Object> entry : mSurfaceViews.entrySet()) {
            if (entry.getValue() == player) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * A view counts as acquired when it has a non-null owner. Free views are logged separately,
     * and the totals give the pool size.
     */
    private synchronized void logSurfaceAcquisition() {
        int acquiredSurfaceCount = 0;
        for (Map.Entry<VVSurfaceView, Object> entry : mSurfaceViews.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                ++acquiredSurfaceCount;
                Log.i("VVPlayerView acquired surface:%s bound to player:%s", entry.getKey()+"", entry.getValue()+"");
            } else {
                Log.i("VVPlayerView free     surface:%s", entry.getKey()+"");
            }
        }

        Log.i("VVPlayerView %d out of %d surfaces acquired", acquiredSurfaceCount, mSurfaceViews.size());
    }

    /**
     * Takes the first free view, or creates one when none is free. The new view is attached to the
     * container on the UI thread, but the map entry is written at once, so the returned view may
     * not be attached or have a surface yet. Callers wait through waitUntilSurfaceTextureAvailable
     * or onSurfaceTextureAvailable before using getSurface.
     */
    protected synchronized VVSurfaceView acquireSurfaceForPlayer(FFmpegPlayer player) {
        Log.i("VVPlayerView acquireSurfaceForPlayer %s", player);
        // If this is the acquiring player's first surface, we'll need it to set it up as a display listener
        final boolean isFirstSurface = playerHoldsNoSurfaces(player);
        VVSurfaceView ret = null;

        // Look for a free surface-view:
        for (Map.Entry<VVSurfaceView, Object> entry : mSurfaceViews.entrySet()) {
            if (entry.getValue() == null) {
                ret = entry.getKey();
                break;
            }
        }

        // If we ran out of surface-views, create a new one and add it to the container:
        if (ret == null) {
            Log.i("VVPlayerView We ran out of surfaces. Creating a new one.");
            // Created here, but addView must happen on the UI thread, so it is handed to the
            // runnable through the final copy below.
            ret = new VVSurfaceView(context);

            final VVSurfaceView surfaceViewToAdd = ret;
            ((Activity)context).runOnUiThread(new Runnable(){
                public void run(){
                    Log.i("VVPlayerView acquireSurfaceForPlayer runOnUiThread runnable start.");
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

                    // Starts at MATCH_PARENT. refitSurfaceView later replaces these params with
                    // the video's fitted size.
                    mVideoSurfaceContainer.addView(surfaceViewToAdd, params);
                    mVideoSurfaceContainer.requestLayout();
                    Log.i("VVPlayerView acquireSurfaceForPlayer runOnUiThread runnable returning.");

                }
            });
        }

        // Assign the acquiring player to the chosen surface-view:
        mSurfaceViews.put(ret, player);

        // If the acquiring player hasn't already received a surface-view, set it up as a display-listener:
        if (isFirstSurface) player.addMpegListener(this);

        // Housekeeping:
        logSurfaceAcquisition();

        return ret;
    }

    /**
     * Finds the view that this player holds for this exact surface. When none matches, such as a
     * second release of the same surface, only the pool state is logged.
     */
    protected void releaseSurfaceForPlayer(FFmpegPlayer player, Surface surface) {
        Log.i("VVPlayerView releaseSurfaceForPlayer player:%s", player.toString());
        VVSurfaceView surfaceViewToBeReleased = getSurfaceByPlayerAndSurface(player, surface);
        if (surfaceViewToBeReleased != null) {
            doSurfaceRelease(player, surfaceViewToBeReleased);
        }

        logSurfaceAcquisition();
    }

    /**
     * The entry is freed under the view's lock, but release() is called after the lock is dropped.
     * This keeps the rule that no surface-view lock is taken while the map lock is held.
     */
    private void doSurfaceRelease(FFmpegPlayer player, VVSurfaceView surfaceViewToBeReleased) {
        Log.i("VVPlayerView doSurfaceRelease");

        // Make the surface view available again:
        synchronized (this) {
            mSurfaceViews.put(surfaceViewToBeReleased, null);
        }

        surfaceViewToBeReleased.release();
    }

    /**
     * Called when a player dies. It releases every view the player holds that still has a live
     * surface, one at a time through releaseSurfaceForPlayer.
     */
    protected void releaseAllSurfacesForPlayer(FFmpegPlayer player) {
        Log.i("VVPlayerView releaseAllSurfacesForPlayer");

        Map<VVSurfaceView, Object> surfaceViews;
        synchronized (this) {
            surfaceViews = new HashMap<>(mSurfaceViews);
        }
        for (Map.Entry<VVSurfaceView, Object> entry : surfaceViews.entrySet()) {
            // Surfaces that are already destroyed are skipped because they have no live Surface to
            // look up. A copy of the map is walked, so releasing takes no lock on it.
            if (entry.getValue() == player && !entry.getKey().isDestroyed()) {
                releaseSurfaceForPlayer(player, entry.getKey().getSurface());
            }
        }
    }

    /**
     * First posts the control and label updates and re-shows the current surface. It then hands
     * the display to the new player, acquiring and waiting for a surface when it holds none.
     * Player flags and the visible-player field change on the calling thread or, in the acquire
     * case, in the texture callback.
     */
    protected void setActivePlayer(FFmpegPlayer activePlayer, FFmpegPlayer prevPlayer) {
        Log.i("VVPlayerView setActivePlayer %s", (activePlayer==null)?"null":activePlayer.toString());

        // Rewind & Slow-Mo buttons
        ((Activity)context).runOnUiThread(new Runnable() {
          public void run() {
            Log.i("VVPlayerView setActivePlayer runOnUiThread runnable start.");
              // Rewind and slow-motion are shown only when a player is active and no ad break is
              // running.
              boolean hide = controller.inAdBreak() || activePlayer == null;

              // Simply the slowmo and rewind buttons based on new player state:
              mRewindButton.setVisibility(hide ? GONE : VISIBLE);
              mSlowmoButton.setVisibility(hide ? GONE : VISIBLE);

              // Only when leaving the content player near its end does the label's current text
              // get recorded. Times here are in seconds against 35f: duration 600 and current 580
              // leave 20, which is under 35, so it records whether the label said "Live".
              if (prevPlayer != null &&
                      prevPlayer == controller.getContentPlayer() &&
                      prevPlayer.getDuration() - prevPlayer.getCurrentTime() < (LIVE_THRESH / 1000000f)) {
                  lastContentTextWasLive = timeText.getText().toString().equalsIgnoreCase("Live");
              }

              // Switching to no player clears the label and hides the seeker, but only if a player
              // was active before.
              if (activePlayer == null) {
                  if (prevPlayer != null) {
                      timeText.setText("");
                      mSeekerView.setVisibility(View.GONE);
                  }
              } else {
                  // Coming back to a player after content that read "Live" restores the label,
                  // since onFFUpdateTime leaves a "Live" label untouched.
                  if (lastContentTextWasLive) {
                      setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                      timeText.setText("Live");
                  }
              }

              // Fix time text and seeker position.
              mControlsView.relayout();
              Log.i("VVPlayerView setActivePlayer runOnUiThread runnable returning.");

          }
        });

        // Get the surface visible:
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                // Show Active Surface
                if (mVisibleSurfaceView != null) {
                    mVisibleSurfaceView.setAlpha(1f);
                }
            }
        });

        // The control updates above are already posted, so an unchanged player stops here without
        // touching surfaces or displayed flags.
        if (mVisiblePlayer == activePlayer) {
            Log.i("VVPlayerView setActivePlayer player did not change");
            return;
        }

        // Hides the surface but leaves mVisiblePlayer and mVisibleSurfaceView as they were. A
        // later call with that same player returns early above, and the alpha-1 post shows the
        // surface again.
        if (activePlayer == null) {
            ((Activity)context).runOnUiThread(new Runnable(){
                public void run(){
                    if (mVisibleSurfaceView != null) {
                        mVisibleSurfaceView.setAlpha(0f);
                    }
                }
            });
            return;
        }

        // Both checks run on the calling thread before any surface work, so the branch is fixed
        // even if the pool changes later.
        boolean hasNoSurfaces = playerHoldsNoSurfaces(activePlayer);
        boolean isAudioOnly = activePlayer.isAudioOnly();

        // If the new player holds no surface-view yet, we'll need to acquire one:
        if (hasNoSurfaces) {
            // The old player stays displayed until the new view's texture exists. Only then does
            // the new player render, the displayed flags swap and the view fade in.
            final VVSurfaceView surfaceView = acquireSurfaceForPlayer(activePlayer);

            surfaceView.onSurfaceTextureAvailable(new Runnable(){
                public void run(){
                    activePlayer.render(surfaceView.getSurface());
                    if (mVisiblePlayer != null) {
                        mVisiblePlayer.setDisplayed(false);
                    }
                    activePlayer.setDisplayed(true);
                    mVisiblePlayer = activePlayer;
                    makeActiveSurfaceVisible();
                }
            });
        }

        // If the new player is audio-only, no surface updates required:
        else if (isAudioOnly) {
            if (mVisiblePlayer != null) {
                mVisiblePlayer.setDisplayed(false);
            }
            activePlayer.setDisplayed(true);
            mVisiblePlayer = activePlayer;
        }

        // The remaining case is a /normal/ one: no surface-assignment required, but it'll be a new player
        else {
            if (mVisiblePlayer != null) {
                mVisiblePlayer.setDisplayed(false);
            }
            activePlayer.setDisplayed(true);
            mVisiblePlayer = activePlayer;
            makeActiveSurfaceVisible();
        }
    }

    /**
     * Looks up the view holding the visible player's active surface. When it differs from the
     * shown one, it is raised at once but only faded in, with the old one faded out, after its
     * next frame. The previous video therefore stays on screen until the new view has drawn. The
     * view field updates right away, before the fade.
     */
    private void makeActiveSurfaceVisible() {
        Log.i("VVPlayerView makeActiveSurfaceVisible");
        // Needs mVisiblePlayer to be non-null. Every caller sets or checks it before calling.
        final VVSurfaceView nextActiveSurface  = getSurfaceByPlayerAndSurface(mVisiblePlayer, mVisiblePlayer.getActiveSurface());
        // Captured before the field is overwritten below, so the deferred runnable hides the view
        // that was shown when the switch began.
        final VVSurfaceView prevActiveSurface = mVisibleSurfaceView;

        if (nextActiveSurface == null) {
            Log.e("VVPlayerView makeActiveSurfaceVisible() The active player doesn't have a surface view acquired! Bailing.");
            return;
        }

        if (nextActiveSurface != mVisibleSurfaceView) {
            ((Activity)context).runOnUiThread(new Runnable(){
                public void run(){
                    Log.i("VVPlayerView makeActiveSurfaceVisible runOnUiThread runnable start.");
                    nextActiveSurface.bringToFront();
                    Log.i("VVPlayerView makeActiveSurfaceVisible runOnUiThread runnable returning.");
                }
            });

            nextActiveSurface.onNextFrame(new Runnable() {
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("VVPlayerView makeActiveSurfaceVisible (onNextFrame) runOnUiThread runnable start.");
                            nextActiveSurface.setAlpha(1f);
                            if (prevActiveSurface != null) {
                                prevActiveSurface.setAlpha(0f);
                            }
                            Log.i("VVPlayerView makeActiveSurfaceVisible (onNextFrame) runOnUiThread runnable returning.");
                        }
                    });
                }
            });

            mVisibleSurfaceView = nextActiveSurface;
            // The new view still carries whatever params it had, so it is resized for this
            // player's video and the current scale method.
            refitSurfaceView(mVisiblePlayer);
        }
    }

    /**
     * Writes the width back through setLayoutParams so the label is laid out again. Callers pass
     * WRAP_CONTENT to let it size to its text, or getWidth() to keep its current width.
     */
    private void setTimeTextWidth(int width) {
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
      p.width = width;
      timeText.setLayoutParams(p);
    }

    /**
     * Called by the seeker while dragging and once on release. During a drag the label previews
     * the target; for live content, a duration of 600,000,000 µs and a target of 580,000,000 µs
     * leave 20,000,000 µs, under 35,000,000, so it reads "Live". On release the controls start
     * fading and the controller gets a jump from the last reported time to the chosen one.
     */
    public void onProgressChange(boolean finished, long currentTimeUs, long durationUs) {
        mTracking = true;

        if (finished) {
            setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mControlsView.relayout();
            hideControls();
            mTracking = false;
            if (controller != null) {
                controller.activePlayerJumped(mCurrentTimeUs, currentTimeUs);
            }
        } else {
            if ((durationUs - currentTimeUs) < LIVE_THRESH && controller.isLiveContent()) {
                setTimeTextWidth(timeText.getWidth());
                timeText.setText("Live");
                lastContentTextWasLive = true;
            } else {
                setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                String dispText = VVUtils.formatTimeStatus(currentTimeUs, durationUs, false);
                timeText.setText(dispText);
                lastContentTextWasLive = false;
            }

            mControlsView.relayout();
            showControls();
        }
    }

    /**
     * Resumes only when nothing is playing and no ad-break end timer is running. In any other case
     * it pauses, so a press during a running ad-break timer pauses even a stopped player. The icon
     * shows the action's new state.
     */
    private void resumePause() {
        if (controller.isShutdown()) {
            return;
        }
        if (!controller.playing() && !adBreakTimerRunning()) {
            mPlayPauseButton.setImageResource(R.drawable.controls_pause_button);
            controller.resume();
            displaySystemMenu(true);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.controls_play_button);
            controller.pause();
        }
    }

    /**
     * Each link of the chain is checked for null, so a missing master controller or timer counts
     * as not running.
     */
    private boolean adBreakTimerRunning() {
        return controller.getMasterController() != null &&
                controller.getMasterController().adBreakEndTimer() != null &&
                controller.getMasterController().adBreakEndTimer().running();
    }

    /**
     * Moves back 15 seconds, clamped at 0, and updates the label before seeking. For live content
     * it does nothing if the target would still be within 35 seconds of the end: with duration 100
     * and current 90 the target is 75, leaving 25, so it returns, while current 70 gives 55 and
     * leaves 45, so it seeks.
     */
    private void rewind() {
        if (controller.isShutdown()) {
          return;
        }

        if (controller.contentIsActive()) {
          float to = controller.getActivePlayer().getCurrentTime() - 15;
          to = Math.max(to, 0);

          // Integer division gives 35, matching the 35f used in setActivePlayer.
          if ((controller.getActivePlayer().getDuration() - to) < (LIVE_THRESH / 1000000) && controller.isLiveContent()) {
              return;
          }

          lastContentTextWasLive = false;
          setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
          // Converts seconds to microseconds because formatTimeStatus takes microsecond values; 55
          // s becomes 55,000,000.
          long timeUs = (long)(to * 1e6f);
          long durationUs = (long)(controller.getActivePlayer().getDuration() * 1e6f);
          String dispText = VVUtils.formatTimeStatus(timeUs, durationUs, false);
          timeText.setText(dispText);
          controller.seek(to);
        }
    }

    /**
     * Toggles between rates 0.5 and 1. The flag and the button's selected state change only if the
     * controller accepts the new rate.
     */
    private void slowmo() {
        if (controller.isShutdown()) {
            return;
        }

        if (!controller.setRate(!slowMo ? .5 : 1)) {
            return;
        }

        slowMo = !slowMo;
        mSlowmoButton.setSelected(slowMo);
    }

    /**
     * Safe to call from any thread, since the visibility change is posted to the UI thread.
     */
    protected void setSpinnerVisible(final boolean visible) {
        Log.i("VVPlayerView setSpinnerVisible(%s)", visible+"");
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView setSpinnerVisible runOnUiThread runnable start.");
                mLoadingView.setVisibility(visible ? VISIBLE : GONE);
                Log.i("VVPlayerView setSpinnerVisible runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * isShown is false whenever any ancestor is hidden too, so this turns the overlay on in that
     * case even if its own visibility is already VISIBLE.
     */
    public void toggleQosOverlay() {
        qosOverlay.setVisibility(qosOverlay.isShown() ? GONE : VISIBLE);
    }

    /**
     * Hides the button by setting its width to zero rather than by visibility; isScaleButtonHidden
     * tests that same zero width.
     */
    public void setScaleButtonHidden(boolean hidden) {
        if (hidden) {
            mScaleButton.getLayoutParams().width = 0;
        } else {
            mScaleButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * A missing button or missing layout params counts as hidden.
     */
    public boolean isScaleButtonHidden() {
        if (mScaleButton != null && mScaleButton.getLayoutParams() != null) {
            return mScaleButton.getLayoutParams().width == 0;
        }
        return true;
    }

    @Override
    public void onFFBuffering(FFmpegPlayer player, boolean buffering) {
        final VVMasterController mc = controller.getMasterController();
        if (controller.getActivePlayer() != player || (mc != null && (mc.isStalled()||mc.isStopped()))) {
            return;
        }

        Log.i("BUFFERING "+buffering);
        setSpinnerVisible(buffering);
    }

    /**
     * A missing or non-numeric "curr_transcode" throws inside the try and is only printed. The
     * adapter is updated on the UI thread only when the index actually changed. Overlay fields are
     * parsed on the UI thread in a fixed order, so a bad value leaves it and every later field at
     * 0.
     */
    public void onFFQosUpdate(FFmpegPlayer player, final Map<String,String> info) {
        Log.i("VVPlayerview onFFQosUpdate called");
        if (player != controller.getActivePlayer()) return;

        try {
            final int currTranscode = Integer.parseInt(info.get("curr_transcode"));
            if (mBitrateAdapter != null && mBitrateAdapter.getCurrTranscode() != currTranscode) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        mBitrateAdapter.setCurrTranscode(currTranscode);
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (qosOverlay.isShown()) {
            // Read on the calling thread before posting, so the overlay shows the state at the
            // time of this update.
            final String state = player.getState();
            Log.i("VVPlayerView onFFQosUpdate setting ui thread runnable");
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("VVPlayerView onFFQosUpdate (qos overlay) runOnUiThread runnable start.");
                    Log.i("VVPlayerview onFFQosUpdate in ui thread runnable.");
                    // Units follow the conversions below. Latency in seconds becomes milliseconds,
                    // so 0.25 shows "250 ms". Bitrate is divided by 1,048,576, so 2,097,152 shows
                    // "2.00 Mbps". Heap sizes are divided by 1,000,000.
                    double latency = 0, bitrate = 0, fps = 0, sampleRate = 0, bufferDuration=0, loadTime=0;

                    try {
                        latency = Double.parseDouble(info.get("latency"));
                        bitrate = Double.parseDouble(info.get("bitrate"));
                        fps = Double.parseDouble(info.get("fps"));
                        sampleRate = Double.parseDouble(info.get("sample_rate"));
                        bufferDuration = Double.parseDouble(info.get("buffer_duration"));
                        loadTime = Double.parseDouble(info.get("load_time"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    View qosView = qosAdapter.getQosView();
                    ((TextView) qosView.findViewById(R.id.version)).setText(Volar.getVersionString());
                    ((TextView) qosView.findViewById(R.id.memory)).setText(String.format("%.2fMB", (float)Debug.getNativeHeapAllocatedSize()/1000000f)+" / "+String.format("%.2fMB", (float)Debug.getNativeHeapSize()/1000000f));
                    ((TextView) qosView.findViewById(R.id.latency)).setText((int)(latency*1000) + " ms");
                    ((TextView) qosView.findViewById(R.id.bitrate)).setText(String.format("%.2f Mbps", bitrate/1048576));
                    ((TextView) qosView.findViewById(R.id.fps)).setText(String.format("%.2f", fps));
                    ((TextView) qosView.findViewById(R.id.sample_rate)).setText(String.format("%.2f kHz", sampleRate));
                    ((TextView) qosView.findViewById(R.id.buffered)).setText(String.format("%.2f s", bufferDuration));
                    ((TextView) qosView.findViewById(R.id.load_time)).setText(String.format("%.2f s", loadTime));
                    ((TextView) qosView.findViewById(R.id.state)).setText(state);
                    Log.i("VVPlayerView onFFQosUpdate ui thread runnable returning.");
                    Log.i("VVPlayerView onFFQosUpdate (qos overlay) runOnUiThread runnable returning.");


                }
            });
        }
        Log.i("VVPlayerView onFFQosUpdate returning");
    }

    @Override
    public void onFFVideoSizeChanged(FFmpegPlayer player, final int newWidth, final int newHeight) {
        Log.i("VVPlayerView onFFVideoSizeChanged, "+newWidth+"x"+newHeight);
        refitSurfaceView(player);
    }

    @Override
    public void onFFSurfaceChanged(FFmpegPlayer player, Surface surface) {
        Log.i("VVPlayerView onFFSurfaceChanged");
        if (mVisiblePlayer != null)
            makeActiveSurfaceVisible();
    }

    @Override
    public Surface onFFAcquireSurface(final FFmpegPlayer player) {
        Log.i("VVPlayerView onFFAcquireSurface player:%s", player);
        VVSurfaceView ret = acquireSurfaceForPlayer(player);
        ret.waitUntilSurfaceTextureAvailable();
        return ret.getSurface();
    }

    @Override
    public void onFFReleaseSurface(FFmpegPlayer player, Surface surface) {
        Log.i("VVPlayerView onFFReleaseSurface player:%s surface:%s", player, surface);
        releaseSurfaceForPlayer(player, surface);
    }

    @Override
    public void onFFPlayerDied(FFmpegPlayer player) {
        Log.i("VVPlayerView onFFPlayerDied, player:%s", player.toString());
        releaseAllSurfacesForPlayer(player);
        player.removeMpegListener(this);
    }

    @Override
    public void onFFDataSourceLoaded(FFmpegPlayer player, final Exception err, final FFmpegStreamInfo[] streams) {



        if (player != controller.getActivePlayer()) return;

        if (streams == null) {
            Log.i("onFFDataSourceLoaded streams array was null");
        }

        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                Log.i("VVPlayerView onFFDataSourceLoaded runOnUiThread runnable start.");
                if (err != null) {
                    String format = getResources().getString(R.string.main_could_not_open_stream);
                    String message = String.format(format, err.getMessage());
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(R.string.error)
                            .setMessage(message)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                    return;
                }

                if (controller.shouldAutoPlay()) {
                    mPlayPauseButton.setImageResource(R.drawable.controls_pause_button);
                } else {
                    mPlayPauseButton.setImageResource(R.drawable.controls_play_button);
                }

                mPlayPauseButton.setEnabled(true);

                if (!controller.prerollPlaying()) {
                    setSpinnerVisible(false);

                    mControlsView.setVisibility(VISIBLE);
                    hideControls();
                }

                if (streams != null) {
                    // Bitrate/Stream change spinner
                    mBitrateAdapter = new StreamInfoAdapter(context, streams);
                    mBitrateSpinner.setAdapter(mBitrateAdapter);
                    mBitrateSpinner.setOnItemSelectedListener(VVPlayerView.this);
                }
                Log.i("VVPlayerView onFFDataSourceLoaded runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * The player is running, so the system UI is dimmed to low profile on the visible surface
     * view.
     */
    public void onFFResume(FFmpegPlayer player, NotPlayingException result) {
        if (player != controller.getActivePlayer()) return;
        mPlayPauseButton.setImageResource(R.drawable.controls_pause_button);
        displaySystemMenu(false);
    }

    /**
     * Re-enables the button, since it may have been disabled elsewhere, and shows the play icon.
     */
    public void onFFPause(FFmpegPlayer player, NotPlayingException err) {
        if (player != controller.getActivePlayer()) return;
        mPlayPauseButton.setImageResource(R.drawable.controls_play_button);
        mPlayPauseButton.setEnabled(true);
    }

    /**
     * A null player skips the active-player check and leaves mCurrentTimeUs unchanged. Updates are
     * dropped while the user drags, while a content seek is running, and while the loading spinner
     * is visible.
     */
    public void onFFUpdateTime(FFmpegPlayer player, final long currentTimeUs, final long videoDurationUs, final boolean isFinished) {
        if (player != null) {
            if (player != controller.getActivePlayer()) return;
            mCurrentTimeUs = currentTimeUs;
        }

        if (!mTracking && (controller.inAdBreak() || !controller.isSeeking()) && !mLoadingView.isShown()) {
            ((Activity)context).runOnUiThread(new Runnable(){
                public void run(){
                    Log.i("VVPlayerView onFFUpdateTime runOnUiThread runnable start.");
                    Log.i("VVPlayerView onFFUpdateTime current:%d duration:%d finished:%s player:%s", currentTimeUs, videoDurationUs, isFinished, player);

                    // While the content player is active during an ad break, the label is emptied
                    // and the seeker is left as it was.
                    if (controller.inAdBreak() && controller.contentIsActive()) {
                        timeText.setText("");
                        mControlsView.relayout();
                        return;
                    }

                    mSeekerView.setMaxValue(videoDurationUs);
                    mSeekerView.setCurrentValue(currentTimeUs);
                    long durationUs = videoDurationUs;

                    // The seeker is hidden for a zero duration and during ad breaks, even though
                    // its values were set above.
                    mSeekerView.setVisibility(videoDurationUs != 0 && !controller.inAdBreak() ? VISIBLE : GONE);

                    if (controller.inAdBreak()) {
                        if (controller.adBreakEndTimer() == null) {
                            Log.i("VVPlayerView adBreakEndTimer() == NULL");
                        }

                        // The cast applies before the multiplication, so any fractional part of
                        // the remaining time is dropped before it becomes microseconds.
                        long timerRemaining = (controller.adBreakEndTimer() != null) ? (long) controller.adBreakEndTimer().remainingTime() * 1000 * 1000 : 0;
                        if (controller.adIsActive()) {
                            Log.i("VVPlayerView onFFUpdateTime videoLeft=[%d] timerRemaining=[%d]", videoDurationUs - currentTimeUs, timerRemaining);
                            // Uses whichever is longer, the ad video left or the timer. An ad of
                            // 30 s at 10 s leaves 20,000,000 µs against a 25 s timer's 25,000,000,
                            // so 25,000,000 wins.
                            timerRemaining = Math.max(videoDurationUs - currentTimeUs, timerRemaining);
                        }

                        // A negative duration marks a countdown: 25,000,000 µs remaining becomes
                        // -25,000,000. formatTimeStatus also gets inAdBreak, so it can format the
                        // countdown.
                        durationUs = (timerRemaining >= 0) ? -timerRemaining : 0;
                    }

                    // Outside ad breaks a label already reading "Live" is left alone. Only
                    // onProgressChange, rewind or setActivePlayer change it back.
                    if ((controller.inAdBreak() || !timeText.getText().toString().equalsIgnoreCase("Live")) && (System.currentTimeMillis()-lastTimeUpdate) >= 500) {
                        lastTimeUpdate = System.currentTimeMillis();

                        if (!controller.inAdBreak() && controller.isLiveContent() && (durationUs - currentTimeUs) < LIVE_THRESH) {
                            if (firstTimeText) {
                                firstTimeText = false;
                                // First text update
                                setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                            } else {
                                // Keep the current width while showing "Live"
                                setTimeTextWidth(timeText.getWidth());
                            }
                            timeText.setText("Live");
                        } else {
                            setTimeTextWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

                            String dispText = VVUtils.formatTimeStatus(currentTimeUs, durationUs, controller.inAdBreak());
                            timeText.setText(dispText);
                        }

                        // Fix time text and seeker position.
                        mControlsView.relayout();
                    }
                    Log.i("VVPlayerView onFFUpdateTime runOnUiThread runnable returning.");
                }
            });
        }
    }

    /**
     * A transcode switch may move between audio-only and video renditions, so the controller
     * re-checks that state.
     */
    public void onFFTranscodeIndexChanged(FFmpegPlayer player, int newIndex) {
        Log.i("VVPlayerView onFFTranscodeIndexChanged index %d", newIndex);
        controller.checkAudioOnlyToggle();
    }

    /**
     * Flips between the two modes. The caller must refit the surface for the change to show.
     */
    private void toggleScaleMethod() {
        switch (scaleMethod) {
            case FULL_FRAME:
                scaleMethod = ScaleMethod.CROP;
                break;

            case CROP:
                scaleMethod = ScaleMethod.FULL_FRAME;
                break;

            default:
                Log.e("toggleScaleMethod got unrecognized scale method. Something is broken.");
                break;
        }
    }

    /**
     * Sizes the player's view from the video's aspect ratio against the whole display's metrics,
     * not this view's bounds. The params are applied on the UI thread. A player with no view for
     * its active surface is only logged.
     */
    private void refitSurfaceView(final FFmpegPlayer player) {
        Log.i("VVPlayerView refitSurfaceView player=%s", player);
        if (player == null) return;

        final VVSurfaceView surfaceViewToRefit = getSurfaceByPlayerAndSurface(player, player.getActiveSurface());

        if (surfaceViewToRefit == null) {
            Log.e("VVPlayerView refitSurfaceView(player:%s) Given player has no surface view acquired!", player);
            return;
        }

        final int currentVideoWidth  = player.getVideoWidth();
        final int currentVideoHeight = player.getVideoHeight();
        // A 0x0 video gives 0/0 = NaN; both comparisons below fail and the surface falls through
        // to the full screen size.
        final float videoAspectRatio = (float)currentVideoWidth / currentVideoHeight;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float screenAspectRatio = (float)metrics.widthPixels / metrics.heightPixels;

        final float width;
        final float height;
        final int leftMargin;
        final int rightMargin;
        final int topMargin;
        final int bottomMargin;

        // FULL_FRAME keeps the video inside the screen. A 640x480 video on 1920x1080 has ratio
        // 1.33 against 1.78, so it pillarboxes at height 1080 and width 1080/480*640 = 1440.
        if (scaleMethod == ScaleMethod.FULL_FRAME) {
            if (screenAspectRatio < videoAspectRatio) {
                Log.i("refitSurfaceView Letterboxing, and fitting surface view to screen width");
                width = (float)metrics.widthPixels;
                height = ((float)metrics.widthPixels / currentVideoWidth) * currentVideoHeight;
                leftMargin = 0;
                rightMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
            } else if (screenAspectRatio > videoAspectRatio) {
                Log.i("refitSurfaceView Pillarboxing, and fitting surface view to screen height");
                height = (float)metrics.heightPixels;
                width = ((float)metrics.heightPixels / currentVideoHeight) * currentVideoWidth;
                leftMargin = 0;
                rightMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
            } else {
                // Exactly right
                Log.i("refitSurfaceView Surface and screen ratio match!");
                width = (float)metrics.widthPixels;
                height = (float)metrics.heightPixels;
                leftMargin = 0;
                rightMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
            }
        } else if (scaleMethod == ScaleMethod.CROP) {
            // CROP fills the screen and lets one axis overflow through negative margins. The same
            // 640x480 on 1920x1080 gets width 1920, height 480*1920/640 = 1440, and top and bottom
            // margins of (1080-1440)/2 = -180.
            if (screenAspectRatio < videoAspectRatio) {
                Log.i("refitSurfaceView Cropping width, fitting surface view to screen height");
                width = ((float)currentVideoWidth * metrics.heightPixels) / currentVideoHeight;
                height = (float)metrics.heightPixels;
                leftMargin   = (int)(((float)metrics.widthPixels - width) / 2f ) ;
                rightMargin  = (int)(((float)metrics.widthPixels - width) / 2f ) ;
                topMargin    = 0;
                bottomMargin = 0;
            } else if (screenAspectRatio > videoAspectRatio) {
                Log.i("refitSurfaceView Cropping height, fitting surface view to screen width");
                width = (float)metrics.widthPixels;
                height = ((float)currentVideoHeight * metrics.widthPixels) / currentVideoWidth;
                leftMargin = 0;
                rightMargin = 0;
                topMargin = (int)(((float)metrics.heightPixels - height) / 2f );
                bottomMargin = (int)(((float)metrics.heightPixels - height) / 2f );
            } else {
                // Exactly right
                Log.i("refitSurfaceView Surface and screen ratio match!");
                width = (float)metrics.widthPixels;
                height = (float)metrics.heightPixels;
                leftMargin   = 0;
                rightMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
            }
        } else {
            Log.e("refitSurfaceView Unrecognized scale method!");
            width = (float)metrics.widthPixels;
            height = (float)metrics.heightPixels;
            leftMargin   = 0;
            rightMargin = 0;
            topMargin = 0;
            bottomMargin = 0;
        }

        Log.i("refitSurfaceView Display aspect ratio: " + screenAspectRatio);
        Log.i("refitSurfaceView Target aspect ratio: " + videoAspectRatio);
        Log.i("refitSurfaceView Display is " + metrics.widthPixels + "x" + metrics.heightPixels);
        Log.i("refitSurfaceView Setting surface view to "+width+"x"+height);
        Log.i("refitSurfaceView Setting margins to L:"+leftMargin+" T:"+topMargin+" R:"+rightMargin+" B:"+bottomMargin);

        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                Log.i("VVPlayerView refitSurfaceView runOnUiThread runnable start.");
                if (surfaceViewToRefit != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)surfaceViewToRefit.getLayoutParams();
                    layoutParams.width = (int)width;
                    layoutParams.height = (int)height;

                    layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    // Centering makes the overflow, or the bars, split evenly on both sides.
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceViewToRefit.requestLayout();
                }
                Log.i("VVPlayerView refitSurfaceView runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * Sets the flags on the visible surface view. It does nothing before any view has been made
     * visible.
     */
    private void displaySystemMenu(boolean visible) {
        if(mVisibleSurfaceView == null) {
            return;
        }
        if (visible) {
              mVisibleSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mVisibleSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * The scale button refits only the visible player's view. Other players' views keep their old
     * fit until their next refit.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.play_pause) {
            resumePause();
        } else if (viewId == R.id.rewind) {
            Log.i("VVPlayerView rewind");
            rewind();
        } else if (viewId == R.id.slowmo) {
            Log.i("VVPlayerView slowmo");
            slowmo();
        } else if (viewId == R.id.scale_button) {
            toggleScaleMethod();
            refitSurfaceView(mVisiblePlayer);
        }
    }

    /**
     * Rewind and slow-motion are hidden with the message when there is no controller, the content
     * is live or an ad break is running.
     */
    protected void displayMessage(final String msg) {
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView displayMessage runOnUiThread runnable start.");
                messageText.setText(msg);
                messageText.setVisibility(VISIBLE);

                boolean hide = controller == null || controller.isLiveContent() || controller.inAdBreak();
                mRewindButton.setVisibility(hide ? GONE : VISIBLE);
                mSlowmoButton.setVisibility(hide ? GONE : VISIBLE);
                mControlsView.relayout();
                Log.i("VVPlayerView displayMessage runOnUiThread runnable returning.");
            }
        });
    }

    protected void hideMessages() {
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView hideMessages runOnUiThread runnable start.");
                messageText.setVisibility(GONE);
                Log.i("VVPlayerView hideMessages runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * The black background covers the video area around the image for both splash variants.
     * hideSplash makes it transparent again.
     */
    protected void showSplash(final int resId, final ScaleType scaleType) {
        Log.i("VVPlayerView showSplash(resId:%s, scaleType:%s)", resId, scaleType);
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView showSplash runOnUiThread runnable start.");
                Log.i("VVPlayerView showSplash() (resId) UI thread runnable.");
                splashImage.setScaleType(scaleType);
                splashImage.setImageResource(resId);
                splashImage.setBackgroundColor(Color.BLACK);
                Log.i("VVPlayerView showSplash runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * Same as the resource variant but takes a Bitmap. reset clears it with a null image and does
     * not touch the background.
     */
    protected void showSplash(final Bitmap bitmap, final ScaleType scaleType) {
        Log.i("VVPlayerView showSplash(bitmap:%s, scaleType:%s)", bitmap, scaleType);
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView showSplash runOnUiThread runnable start.");
                Log.i("VVPlayerView showSplash() (bitmap) UI thread runnable.");
                splashImage.setScaleType(scaleType);
                splashImage.setImageBitmap(bitmap);
                splashImage.setBackgroundColor(Color.BLACK);
                Log.i("VVPlayerView showSplash runOnUiThread runnable returning.");
            }
        });

    }

    /**
     * Posted to the UI thread, so it can be called from player threads.
     */
    protected void hideSplash() {
        Log.i("VVPlayerView hideSplash()");
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run(){
                Log.i("VVPlayerView hideSplash runOnUiThread runnable start.");
                Log.i("VVPlayerView hideSplash() UI thread runnable.");
                splashImage.setImageBitmap(null);
                splashImage.setBackgroundColor(Color.TRANSPARENT);
                Log.i("VVPlayerView hideSplash runOnUiThread runnable returning.");
            }
        });
    }

    /**
     * The listener is detached before cancelling, so the cancelled fade's end callback cannot set
     * the controls to GONE after they were shown again.
     */
    private void cancelControlsFade() {
        if (fadeAnimation != null) {
            fadeAnimation.setAnimationListener(null);
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    /**
     * Stops any pending fade first; otherwise its end callback would hide the controls just made
     * visible.
     */
    private void showControls() {
        cancelControlsFade();
        mControlsView.setVisibility(VISIBLE);
    }

    /**
     * Replaces any running fade with a new one that waits FADE_DELAY, fades over FADE_DURATION and
     * then sets the controls to GONE. A showControls before the end cancels it.
     */
    private void hideControls() {
        cancelControlsFade();
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(FADE_DURATION);
        fadeAnimation.setStartOffset(FADE_DELAY);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation anim) {}
            public void onAnimationRepeat(Animation anim) {}

            public void onAnimationEnd(Animation anim) {
                mControlsView.setVisibility(GONE);
            }
        });
        mControlsView.startAnimation(fadeAnimation);
    }

    protected FrameLayout getFrameLayout() {
        return frameLayout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showControls();
                break;

            case MotionEvent.ACTION_UP:
                hideControls();
                break;
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
            int position, long id) {
        if(parentView == mBitrateSpinner) {
            if (mBitrateSpinnerSelectedPosition != position) {
                if (controller != null && controller.getActivePlayer() != null &&
                        controller.getActivePlayer().switchToStreamIndex(mBitrateAdapter.getStreamNumber(position))) {
                    mBitrateSpinnerSelectedPosition = position;
                    Log.i("VVPlayerView transcode:%d", mBitrateAdapter.getStreamNumber(position));
                } else {
                    mBitrateSpinner.setSelection(mBitrateSpinnerSelectedPosition);
                }
            }
        } else throw new RuntimeException();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        return;
    }
}
