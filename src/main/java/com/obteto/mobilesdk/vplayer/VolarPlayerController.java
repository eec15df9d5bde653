/*
 * Drives a VMAP-based video player for an Activity, created through Builder. init checks that a
 * VMAP URI and a player view were given, keeps the screen on and waits for the Volar library.
 * checkCodecTesterAndStart then runs codec tests on a background thread when no cached results
 * exist, and afterwards creates the VVMasterController on the UI thread through an asynchronous
 * callback. load and shutdown may arrive before or after that controller, so the loadCalled and
 * _shutdown flags carry them across. The class then serves as delegate: it tracks the content and
 * active players, forwards playback commands and passes UI updates to VVPlayerView, posting to the
 * UI thread where needed.
 */
package com.obteto.mobilesdk.vplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.Volar;
import com.obteto.mobilesdk.api.VVCMSAPI;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Globals;
import com.obteto.mobilesdk.util.LocalStorageHelper;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.vast.VVCountdownTimer;

import java.util.Map;

public final class VolarPlayerController implements
                                        Volar.VolarDelegate,
                                        TextureView.SurfaceTextureListener {

    /**
     * Collects settings in BuilderParams and copies them onto a new controller only in build.
     */
    public static class Builder {
        private final BuilderParams P;

        public Builder(Activity activity) {
            P = new BuilderParams(activity);
        }
        
        public Builder setAutoPlay(boolean autoPlay) {
            P.mAutoPlay = autoPlay;
            return this;
        }

        public Builder setVmapURI(String vmapURI) {
            P.mVmapURI = vmapURI;
            return this;
        }

        public Builder setAPI(VVCMSAPI api) {
            P.mAPI = api;
            return this;
        }

        public Builder setPlayerView(VVPlayerView playerView) {
            P.mPlayerView = playerView;
            return this;
        }

        /**
         * Creates and initializes the controller.
         * 
         * @return the controller, or null if initialization failed
         */
        public VolarPlayerController build() {
            // Returns null when init rejects a missing VMAP URI or player view; apply must come
            // first because init checks exactly those fields.
            VolarPlayerController controller = new VolarPlayerController(P.mActivity);
            P.apply(controller);

            if (controller.init()) {
                return controller;
            } else {
                return null;
            }
        }

        /**
         * Builds and, on success, calls load at once; if the master controller is not yet created,
         * load only records the request.
         */
        public VolarPlayerController load() {
            VolarPlayerController controller = build();
            if (controller != null) {
                controller.load();
            }
            return controller;
        }
    }

    private static class BuilderParams {
        // Required parameters
        private Activity mActivity;

        // Optional parameters - initialized to default values
        private boolean mAutoPlay = true;
        private String mVmapURI;
        private VVCMSAPI mAPI;
        private VVPlayerView mPlayerView;

        public BuilderParams(Activity activity) {
            mActivity = activity;
        }

        /**
         * A null URI or view leaves the controller's field unset, which makes init fail; a given
         * view also gets a back-reference to the controller.
         */
        public void apply(VolarPlayerController volarPlayerController) {
            volarPlayerController.setAutoPlay(mAutoPlay);
            volarPlayerController.setAPI(mAPI);
            if (mVmapURI != null) {
                volarPlayerController.setVmapURI(mVmapURI);
            }
            if (mPlayerView != null) {
                volarPlayerController.setPlayerView(mPlayerView);
                mPlayerView.setController(volarPlayerController);
            }
        }
    }

    private Activity activity;
    /**
     * Temporary TextureView that exists only while getNewSurface waits for its SurfaceTexture.
     */
    private TextureView surfaceView;
    /**
     * Surface lent to the codec tester; reused across acquireNewSurface calls and released once
     * testing ends.
     */
    private Surface surface;
    /**
     * Volatile because the UI thread sets it while the tester thread polls it.
     */
    private volatile boolean surfaceAvailable;
    private String vmapURI;
    private boolean autoPlay;
    private VVCMSAPI api;
    private VVPlayerView playerView;
    private String uuid;
    private VVMasterController controller;
    private VVBasicPlayer contentPlayer;
    private VVBasicPlayer activePlayer;
    /**
     * Once set by shutdown, load does nothing, and a master controller that arrives later is shut
     * down instead of kept.
     */
    private boolean _shutdown;
    private boolean _preBackgroundPlaying;
    /**
     * Records a load made before the master controller existed, so its arrival triggers
     * prepareToPlay.
     */
    private boolean loadCalled;

    /**
     * The player UUID is read from local storage once, at construction.
     */
    private VolarPlayerController(Activity activity) {
        this.activity = activity;
        uuid = LocalStorageHelper.getPlayerUUID(activity);
    }

    synchronized private boolean init() {
        _shutdown = false;

        if (vmapURI == null) {
            Log.e("VMAP uri not set! Aborting...");
            return false;
        }

        if (playerView == null) {
            Log.e("Player view not set! Aborting...");
            return false;
        }

        // Keep the screen on while playing video
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the library is not ready, onInitialized continues the start-up later; otherwise it
        // starts now.
        if (Volar.getInstance().getLastLibStatus() != Volar.LibStatus.INITIALIZED) {
            // will call onInitialized() when initialized
            Volar.getInstance().initialize(activity, this, false);
        } else {
            checkCodecTesterAndStart();
        }

        return true;
    }

    private void initMasterController() {
        VVMasterController.initWithVMAPUriString(
                activity,
                vmapURI,
                this,
                api,
                autoPlay,
                new Function() {
                    @Override
                    public void call(Object... params) {

                        // Locks the same monitor as load and shutdown, so the flags and the
                        // controller field change together.
                        synchronized (VolarPlayerController.this) {
                            // params[0] carries success and params[1] the new VVMasterController;
                            // null params count as failure.
                            boolean success = params == null ? false :
                                                    (Boolean) params[0];

                            if (success) {
                                // A shutdown that came first wins: the new controller is stopped
                                // and never stored.
                                if (_shutdown) {
                                    ((VVMasterController) params[1]).shutdown();
                                } else {

                                    controller = (VVMasterController) params[1];

                                    if (loadCalled) {
                                        controller.prepareToPlay();
                                    }
                                }
                            } else {
                                shutdown();
                                // On failure, shuts down and shows the VMAP error through
                                // displayMessage.
                                contentPreloadDidFinishWithError(new Exception("VMAP failed to load"));
                            }
                        }
                    }
                });
    }

    // Volar.VolarDelegate implemented methods:

    @Override
    public void onInitialized(Volar.LibStatus libStatus) {
        if (libStatus == Volar.LibStatus.INITIALIZED) {
            checkCodecTesterAndStart();
        } else {
            // displayMessage changes views, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayMessage("Failed to initialize");
                }
            });
        }
    }

    private void checkCodecTesterAndStart() {
        // Cached results are read on the calling thread; the codec test runs only when none are
        // stored.
        Globals.codecTestResults = CodecTester.getTestResults(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Globals.codecTestResults == null) {
                    CodecTester codecTester = new CodecTester(
                            activity,
                            new CodecTester.SurfaceFactory() {
                                @Override
                                public Surface acquireNewSurface() {
                                    // Hands out one shared Surface; the first call builds it
                                    // through getNewSurface, which blocks this background thread
                                    // until the texture is ready.
                                    if (surface == null) {
                                        return getNewSurface();
                                    } else {
                                        return surface;
                                    }
                                }
                            },
                            new CodecTester.TestResultsHandler() {
                                @Override
                                public void handleResults(
                                        Map<String, String>[] results) {
                                    CodecTester.saveTestResults(activity, results);
                                    // Reread so Globals holds results in the form getTestResults
                                    // returns, matching the cached path.
                                    Globals.codecTestResults = CodecTester.getTestResults(activity);
                                }
                            });
                    // Runs on this background thread, so the UI thread stays free to create the
                    // TextureView that getNewSurface waits for.
                    codecTester.testCodecs(Volar.getLibraryPath(activity));

                    if (surface != null) {
                        surface.release();
                        surface = null;
                        System.gc();
                    }
                }

                // initMasterController is posted to the UI thread whether or not tests ran.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initMasterController();
                    }
                });
            }
        }).start();
    }

    /**
     * Must run off the UI thread: it posts view creation to the UI thread and polls every 100 ms
     * until onSurfaceTextureAvailable sets the flag, which on the UI thread would wait
     * indefinitely.
     */
    private Surface getNewSurface() {
        // Cleared first, so a flag left from an earlier texture cannot end the wait early.
        surfaceAvailable = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    surface.release();
                    surface = null;
                    System.gc();
                }

                surfaceView = new TextureView(activity);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // A TextureView gets its SurfaceTexture only after being attached, so it is added
                // to the player view's frame layout.
                playerView.getFrameLayout().addView(surfaceView, p);
                surfaceView.setLayoutParams(p);
                surfaceView.setSurfaceTextureListener(VolarPlayerController.this);
            }
        });

        while (!surfaceAvailable) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The field is dropped after its SurfaceTexture is wrapped; the Surface, not the view, is
        // what the tester uses.
        surface = new Surface(surfaceView.getSurfaceTexture());
        surfaceView = null;
        return surface;
    }

    // TextureView.SurfaceTextureListener implemented methods:

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceAvailable = true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release its SurfaceTexture once it is destroyed; nothing
        // else would.
        return true;
    }

    // Additional implemented methods:

    private void setVmapURI(String vmapURI) {
        this.vmapURI = vmapURI;
    }

    private void setAPI(VVCMSAPI api) {
        this.api = api;
    }

    private void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    protected boolean shouldAutoPlay() {
        return autoPlay;
    }

    private void setPlayerView(VVPlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * If the master controller exists, it is prepared now and the flag cleared; otherwise the flag
     * makes the creation callback prepare it.
     */
    synchronized public void load() {
        if (!_shutdown) {
            playerView.reset();
            loadCalled = true;
            if (controller != null) {
                loadCalled = false;
                controller.prepareToPlay();
            }
        }
    }

    /**
     * Sets _shutdown before stopping the controller, so a controller still being created is shut
     * down on arrival.
     */
    synchronized public void shutdown() {
        Log.i("delegate.shutdown");
        _shutdown = true;
        if (controller != null) {
            controller.shutdown();
        }
    }

    protected boolean isShutdown() {
        return _shutdown;
    }

    public void pause() {
        Log.i("delegate.pause");
        if (controller != null) {
            controller.pause();
        }
    }

    public void resume() {
        Log.i("delegate.resume");
        if (controller != null) {
            controller.resume();
        }
    }

    /**
     * Converts seconds to microseconds, e.g. 12.5 s to 12,500,000, and refuses while an ad or
     * nothing is active.
     */
    public void seek(double time) {
        if (activePlayer == null || activePlayer != contentPlayer) {
            Log.e("VolarPlayerController seeking only available during content");
            return;
        }

        long fromTime = (long) (activePlayer.getCurrentTime() * 1000000f);
        long toTime = (long) (time * 1000000f);

        activePlayerJumped(fromTime, toTime);
    }

    /**
     * Only the content player takes a rate; during an ad this returns false.
     */
    protected boolean setRate(double rate) {
        if (contentIsActive()) {
            return contentPlayer.setRate(rate);
        } else {
            Log.e("VolarPlayerController setRate() content isn't active");
            return false;
        }
    }

    public boolean isLiveContent() {
        // False until the master controller exists.
        return controller != null ? controller.isLiveContent() : false;
    }

    /**
     * True if a non-content player is active or the master controller reports an ad break.
     */
    public boolean inAdBreak() {
        boolean inAdBreak = activePlayer != null && activePlayer != contentPlayer;
        inAdBreak |= controller != null && controller.inAdBreak();

        return inAdBreak;
    }

    protected boolean prerollPlaying() {
        return controller != null ? controller.prerollPlaying() : false;
    }

    protected VVCountdownTimer adBreakEndTimer() {
        return controller != null ? controller.adBreakEndTimer() : null;
    }

    protected VVBasicPlayer getContentPlayer() {
        return contentPlayer;
    }

    protected void setContentPlayer(VVBasicPlayer contentPlayer) {
        Log.i("delegate.setContentPlayer");
        this.contentPlayer = contentPlayer;
        // Passes the current activePlayer, which may still be null, along with the stream info the
        // content player reports.
        playerView.onFFDataSourceLoaded(activePlayer, null, contentPlayer.getStreamsInfo());
    }

    /**
     * activePlayer changes at once on the caller's thread; the UI work is posted and reads the
     * field again when it runs, so it shows the latest player, while prevPlayer stays the one
     * replaced here.
     */
    protected void setActivePlayer(final VVBasicPlayer p) {
        Log.i("VolarPlayerController delegate.setActivePlayer p=%s", p + "");
        final VVBasicPlayer prevPlayer = activePlayer;

        activePlayer = p;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("VolarPlayerController setActivePlayer runOnUiThread runnable start.");
                if (activePlayer != null) {
                    if (prevPlayer != null) {
                        prevPlayer.setMuted(true);
                    }

                    String state = activePlayer.getState();
                    // A null or buffering state leaves the spinner as it is.
                    if (state != null && !state.equalsIgnoreCase("buffering")) {
                        playerView.setSpinnerVisible(false);
                    }

                    checkAudioOnlyToggle();

                    // The previous player is muted before the new one is unmuted, so only one is
                    // heard.
                    activePlayer.setMuted(false);
                }

                playerView.setActivePlayer(activePlayer, prevPlayer);
                Log.i("VolarPlayerController setActivePlayer runOnUiThread runnable returning.");
            }
        });
    }

    public boolean playing() {
        return activePlayer != null && activePlayer.playing();
    }

    /**
     * Ad and content checks compare references, so they depend on setContentPlayer having stored
     * the same object that setActivePlayer later receives.
     */
    protected boolean playingAd() {
        return activePlayer != null && activePlayer != contentPlayer && activePlayer.playing();
    }

    protected boolean playingContent() {
        return contentPlayer != null && activePlayer == contentPlayer && activePlayer.playing();
    }

    protected boolean contentIsActive() {
        return contentPlayer != null && activePlayer == contentPlayer;
    }

    protected boolean adIsActive() {
        return activePlayer != null && activePlayer != contentPlayer;
    }

    protected boolean isSeeking() {
        return controller != null && controller.isSeeking();
    }

    protected void displayMessage(String message) {
        Log.i("delegate.displayMessage('" + message + "')");
        playerView.setSpinnerVisible(false);
        playerView.displayMessage(message);
    }

    protected void hideMessages() {
        Log.i("delegate.hideMessages");
        playerView.hideMessages();
    }

    protected String getUUID() {
        return uuid;
    }

    /**
     * from and to are in microseconds. For live content the target is clamped to 20 s before the
     * duration: with a duration of 300 s, a jump to 295 s becomes 280,000,000.
     */
    protected void activePlayerJumped(long from, long to) {
        Log.i("delegate.activePlayerJumped from=[" + ((float) from / 1000 / 1000) + "] to=[" + ((float) to / 1000 / 1000) + "]");

        if (!contentIsActive()) {
            return;
        }

        if (controller != null) {
            float t = (float) to / 1000000.0f;
            if (isLiveContent() && t > contentPlayer.getDuration() - 20) {
                to = (long) ((contentPlayer.getDuration() - 20) * 1000000.0f);
            }

            controller.contentPlayerItemJumped(from, to);
        }
    }

    protected VVMasterController getMasterController() {
        return controller;
    }

    protected void adBreakTimerUpdate() {
        // Times go to the view in microseconds; during content, or with no active player, both are
        // 0, so only ad progress is shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("VolarPlayerController adBreakTimerUpdate runOnUiThread runnable start.");

                long t = 0;
                long dur = 0;

                if (activePlayer != null) {
                    t = (long) (activePlayer == contentPlayer ? 0 :
                                        activePlayer.getCurrentTime() * 1000f * 1000f);
                    dur = (long) (activePlayer == contentPlayer ? 0 :
                                          activePlayer.getDuration() * 1000f * 1000f);
                }

                playerView.onFFUpdateTime(activePlayer, t, dur, false);
                Log.i("VolarPlayerController adBreakTimerUpdate runOnUiThread runnable returning.");
            }
        });
    }

    protected void showSplash(final Bitmap image) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("VolarPlayerController showSplash runOnUiThread runnable start.");
                playerView.showSplash(image, ImageView.ScaleType.FIT_CENTER);
                Log.i("VolarPlayerController showSplash runOnUiThread runnable returning.");
            }
        });
    }

    protected void hideSplash() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("VolarPlayerController hideSplash runOnUiThread runnable start.");
                playerView.hideSplash();
                Log.i("VolarPlayerController hideSplash runOnUiThread runnable returning.");
            }
        });
    }

    protected void showSpinner(boolean show) {
        Log.i("VolarPlayerController showSpinner(%s)", show + "");
        playerView.setSpinnerVisible(show);
    }

    /**
     * A null error is ignored here, unlike contentFinishedWithError, which would finish the
     * Activity.
     */
    protected void contentPreloadDidFinishWithError(Exception e) {
        if (e != null) {
            contentFinishedWithError(e);
        }
    }

    /**
     * A null exception finishes the Activity; otherwise its message is shown.
     */
    protected void contentFinishedWithError(Exception e) {
        if (e != null) {
            displayMessage(e.getMessage());
        } else {
            activity.finish();
        }
    }

    protected VVBasicPlayer getActivePlayer() {
        return activePlayer;
    }

    protected void checkAudioOnlyToggle() {
        // If we're not playing an ad, and the media player signals we're audio
        // only, show the audio only splash.
        if (!inAdBreak()) {
            // Outside ad breaks, the audio-only splash follows the content player's flag; a
            // missing content player hides it.
            if (contentPlayer != null && contentPlayer.isAudioOnly()) {
                playerView.showSplash(R.drawable.audio_only, ImageView.ScaleType.CENTER_INSIDE);
            } else {
                playerView.hideSplash();
            }
        }
    }

}
