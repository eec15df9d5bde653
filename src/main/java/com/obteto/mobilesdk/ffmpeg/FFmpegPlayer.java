/*
 * Wraps a native media player behind Java calls. The constructor loads the native libraries and
 * creates the player. Each control call (data source, pause, resume, seek, release) runs its
 * native counterpart on an AsyncTask, so the caller does not wait on it. The native side calls
 * back into private methods here for buffering, size, surface, time and QoS events; these snapshot
 * the registered listeners and hand delivery to a small executor, which release shuts down. LOCK
 * and hasBeenReleased make release run once and stop later control calls from starting tasks. A
 * class-wide pool of AudioTracks, keyed by sample rate and channel count, lets players reuse
 * tracks, with each player holding at most one at a time.
 */
package com.obteto.mobilesdk.ffmpeg;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Surface;

import com.obteto.mobilesdk.util.BlockingExecutor;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Globals;
import com.obteto.mobilesdk.util.LibLoader;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVLatency;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FFmpegPlayer extends TimelineManager {

	/**
	 * Set by jumpToOffset and run once by onSeekComplete, then cleared. A second seek before
	 * completion replaces it, so only the latest block runs.
	 */
	private Function seekBlock;
	/**
	 * Runs listener callbacks off the native calling thread. It is created in the constructor and
	 * shut down when ReleaseTask finishes, after which safeExecute skips submissions.
	 */
	private ExecutorService executor;

	/**
	 * These defaults give a 16:9 shape until the native side reports a real size through
	 * onVideoSizeChanged.
	 */
	protected int videoWidth = 16;
	protected int videoHeight = 9;
	/**
	 * Held weakly so the player does not keep a surface alive. render and onSurfaceChanged replace
	 * it, and onReleaseSurface and ReleaseTask clear it, so getActiveSurface can return null.
	 */
	protected WeakReference<Surface> mActiveSurface = new WeakReference<Surface>(null);

	public static final int UNKNOWN_STREAM = -1;
	public static final int NO_STREAM = -2;


	public FFmpegPlayer(Activity activity, boolean autoPlay) {
		this.activity = activity;

		// All three libraries must be loaded before initNative, which is implemented in them.
		LibLoader.loadFFmpeg(activity);
		LibLoader.loadPlayer(activity);
		LibLoader.loadOMX(activity);

		int result = initNative(autoPlay, LibLoader.omxLibPath, Globals.codecTestResults);
		// initNative reports success as 0. Any other code becomes a RuntimeException carrying that
		// code, so the constructor never completes with an uninitialised native player.
		if (result != 0) {
			throw new RuntimeException(
					String.format("Could not initialize player: %d", result));
		}

		executor = new BlockingExecutor(5, 5);
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public Surface getActiveSurface() {
		return mActiveSurface.get();
	}

	/**
	 * Frees the native player on a background thread. Then, on the main thread, it tells listeners
	 * the player died, forgets the surface and shuts down the callback executor.
	 */
	private class ReleaseTask extends AsyncTask<Void, Void, Void> {
		private final FFmpegPlayer player;

		public ReleaseTask(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("FFmpegPlayer ReleaseTask starting deallocNative");
			player.deallocNative();
			Log.i("FFmpegPlayer ReleaseTask deallocNative finished.");
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Log.i("ReleaseTask DONE");

			FFmpegListener listeners[] = player.getMpegListenersLocked();
			for (FFmpegListener l : listeners) {
				l.onFFPlayerDied(player);
			}

			mActiveSurface.clear();

			// This runs last, so listener callbacks already queued still run, while any event
			// arriving afterwards is skipped by safeExecute.
			executor.shutdown();
		}
	}

	/**
	 * error is set only when the native open fails, and streams is null in that case.
	 */
	private static class SetDataSourceTaskResult {
		FFmpegException error;
		FFmpegStreamInfo[] streams;
	}

	private class SetDataSourceTask extends AsyncTask<String, Void, SetDataSourceTaskResult> {
		private final FFmpegPlayer player;

		public SetDataSourceTask(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
			// Latency timing starts when the task is built and ends in onPostExecute, so it covers
			// queueing, the native open and the stream lookup.
			VVLatency.markStartFor(ffPlayer);
		}

		@Override
		protected SetDataSourceTaskResult doInBackground(String... params) {
			String url = params[0];
			Log.i("setDataSourceNative(%s)", url);

			int err = player.setDataSourceNative(url);

			SetDataSourceTaskResult result = new SetDataSourceTaskResult();
			// A negative native result counts as failure: listeners get a generic FFmpegException
			// and no streams. For example, a result of -5 yields error "Playback Error" with
			// streams null, while 0 or more reads the stream info stored on the player.
			if (err < 0) {
				result.error = new FFmpegException("Playback Error");
				result.streams = null;
			} else {
				result.error = null;
				result.streams = player.getStreamsInfo();
			}

			return result;
		}

		@Override
		protected void onPostExecute(SetDataSourceTaskResult result) {
			VVLatency.markEndFor(player);

			FFmpegListener listeners[] = player.getMpegListenersLocked();
			for (FFmpegListener l : listeners) {
				l.onFFDataSourceLoaded(player, result.error, result.streams);
			}
		}
	}

	/**
	 * There is no onPostExecute, so a returned NotPlayingException reaches no listener. Seek
	 * completion is signalled separately, when onSeekComplete runs seekBlock.
	 */
	private class SeekTask extends AsyncTask<Long, Void, NotPlayingException> {
		private final FFmpegPlayer player;

		public SeekTask(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
		}

		@Override
		protected NotPlayingException doInBackground(Long... params) {
			try {
				player.seekNative(params[0]);
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}
	}

	/**
	 * The exception is returned rather than thrown so that onPostExecute can pass it to each
	 * listener's onFFPause on the main thread; null means the native pause succeeded.
	 */
	private class PauseTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final FFmpegPlayer player;

		public PauseTask(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
		}

		@Override
		protected NotPlayingException doInBackground(Void... params) {
			try {
				player.pauseNative();
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NotPlayingException exc) {
			FFmpegListener listeners[] = player.getMpegListenersLocked();
			for (FFmpegListener l : listeners) {
				l.onFFPause(player, exc);
			}
		}
	}

	/**
	 * Mirrors PauseTask for resume: a NotPlayingException, or null on success, reaches every
	 * listener's onFFResume.
	 */
	private class ResumeTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final FFmpegPlayer player;

		public ResumeTask(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
		}

		@Override
		protected NotPlayingException doInBackground(Void... params) {
			try {
				player.resumeNative();
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NotPlayingException exc) {
			FFmpegListener listeners[] = player.getMpegListenersLocked();
			for (FFmpegListener l : listeners) {
				l.onFFResume(player, exc);
			}
		}
	}


	// *Java* lock & array. "native" in this context means "native to java", this
	//	NOT related to the Native/JNI "native" keyword.
	private List<FFmpegListener> _mpegListeners = new ArrayList<FFmpegListener>();

	/**
	 * Guards _mpegListeners: readers copy the list under the read lock, and add and remove change
	 * it under the write lock.
	 */
	private ReentrantReadWriteLock mListenerLock = new ReentrantReadWriteLock();

	// Keep this private. Access to the array of listeners should only happen from
	//	this instance of the class.
	private FFmpegListener[] getMpegListenersLocked(){
		mListenerLock.readLock().lock();
		// A copy is returned so callers iterate without holding the lock, and listeners added or
		// removed during delivery do not change the current round.
		FFmpegListener[] listeners = _mpegListeners.toArray(new FFmpegListener[_mpegListeners.size()]);
		mListenerLock.readLock().unlock();
		return listeners;
	}

	private void addMpegListenerLocked(FFmpegListener l){
		// Null is ignored, and a listener already present is not added again, so each listener
		// gets each event once.
		if(l == null){
			return;
		}

		mListenerLock.writeLock().lock();
		if (!_mpegListeners.contains(l)) {
			_mpegListeners.add(l);
		}
		mListenerLock.writeLock().unlock();
	}

	private void removeMpegListenerLocked(FFmpegListener l){
		mListenerLock.writeLock().lock();
		_mpegListeners.remove(l);
		mListenerLock.writeLock().unlock();
	}

	@SuppressWarnings("unused") //JNI
	private int mNativePlayer = 0;
	/**
	 * Fair mode hands the lock out roughly in arrival order, so a waiting writer is not starved by
	 * a stream of readers.
	 */
	private ReentrantReadWriteLock mNativePlayerLock = new ReentrantReadWriteLock(true);
	private final Activity activity;

	/**
	 * Takes the read lock and returns the handle; each call needs a matching readUnlockNativeRef.
	 */
	private int readLockNativeRef(){
		Log.i("FFmpegPlayer readLockNativeRef() (mNativePlayer:%x, this:%s)", mNativePlayer, this);
		mNativePlayerLock.readLock().lock();
		return mNativePlayer;
	}
	private int writeLockNativeRef(){
		Log.i("FFmpegPlayer writeLockNativeRef() (mNativePlayer:%x, this:%s)", mNativePlayer, this);
		mNativePlayerLock.writeLock().lock();
		return mNativePlayer;
	}
	private void readUnlockNativeRef(){
		Log.i("FFmpegPlayer readUnlockNativeRef() (mNativePlayer:%x, this:%s)", mNativePlayer, this);
		mNativePlayerLock.readLock().unlock();
	}
	private void writeUnlockNativeRef(int newRef){
		Log.i("FFmpegPlayer writeUnlockNativeRef() (mNativePlayer:%x, newRef:%x this:%s)", mNativePlayer, newRef, this);
		// Passing UNKNOWN_STREAM (-1) releases the write lock without changing the handle. Any
		// other value replaces it, for example 0, the field's initial value.
		if(newRef != FFmpegPlayer.UNKNOWN_STREAM){
			mNativePlayer = newRef;
		}
		mNativePlayerLock.writeLock().unlock();
	}


	//*************
	// C Native Methods
	//*************

	private native int initNative(boolean autoPlay, String codecPath, Map<String, String> codecTestResults[]); // 0 == success.
	private native void deallocNative();
	public native boolean switchToStreamIndex(int index);
	public native int currentStreamIndex();
	public native double bufferedDuration();
	private native int setDataSourceNative(String url);
	private native void resetNative();
	public native void setLooping(boolean looping);
	public native void setDisplayedNative(boolean displayed);
	public native void setMaxStreamIndexNative(int maxIndex);

	/**
	 * Reads the time fields when it runs, not when it is submitted, so a queued update reports the
	 * newest values; a single shared instance serves every tick.
	 */
	private class UpdateTimeRunnable implements Runnable {
		private FFmpegPlayer player;

		public UpdateTimeRunnable(FFmpegPlayer ffPlayer) {
			player = ffPlayer;
		}

		@Override
		public void run() {
			FFmpegListener[] listeners = player.getMpegListenersLocked();
			for (FFmpegListener l : listeners) {
				l.onFFUpdateTime(player, mCurrentTimeUs, mVideoDurationUs, mIsFinished);
			}
		}
	}

	private Runnable updateTimeRunnable = new UpdateTimeRunnable(this);

	/**
	 * The time fields are microseconds written by onUpdateTime and read by UpdateTimeRunnable and
	 * by getCurrentTime and getDuration.
	 */
	private long mCurrentTimeUs;
	private long mVideoDurationUs;
	private FFmpegStreamInfo[] mStreamsInfos = null;
	private boolean mIsFinished = false;
	/**
	 * Guards hasBeenReleased, so release starts ReleaseTask only once and the other control calls
	 * see the flag consistently.
	 */
	private Object LOCK = new Object();
	private boolean hasBeenReleased = false;

	public void setDisplayed(final boolean displayed) {
		// Goes through the executor like the event callbacks, so after release the native call is
		// skipped; setMaxStreamIndex works the same way.
		safeExecute(new Runnable() {
			@Override
			public void run() {
				setDisplayedNative(displayed);
			}
		});

	}

	public void setMaxStreamIndex(final int maxStreamIndex) {
		safeExecute(new Runnable() {
			@Override
			public void run() {
				setMaxStreamIndexNative(maxStreamIndex);
			}
		});

	}

	public native void setAutoPlay(boolean autoPlay);

	public native boolean setRate(double rate);

	native void renderFrameStart();

	native void renderFrameStop();

	private native void seekNative(long timeUs) throws NotPlayingException;

	public native String getState();

	private native long getVideoDurationNative();

	public native void renderNative(Surface surface);

	public void render(Surface surface) {
		// The surface is recorded before it is handed to the native renderer, so getActiveSurface
		// reflects it even while renderNative runs.
		mActiveSurface = new WeakReference<Surface>(surface);
		renderNative(surface);
	}

	public void release() {
		synchronized (LOCK) {
			// Second and later calls return at once. Native deallocation is asynchronous, so the
			// player is still alive when release returns.
			if (hasBeenReleased) {
				return;
			}
			hasBeenReleased = true;
			// From API 11 on, executeOnExecutor with the thread pool lets this task run alongside
			// other AsyncTasks instead of queueing behind them on the default serial executor;
			// older versions only have execute().
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new ReleaseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ReleaseTask(this).execute();
			}
		}
	}

	private void setStreamsInfo(FFmpegStreamInfo[] streamsInfos) {
		// setStreamsInfo is the only place in this class that assigns mStreamsInfos, and
		// getStreamsInfo hands back that same array.
		mStreamsInfos = streamsInfos;
		Log.i("streamInfos is: " + mStreamsInfos);
	}

	public FFmpegStreamInfo[] getStreamsInfo() {
		return mStreamsInfos;
	}

	// called from c
	public void onMetadata(String metadata) {
	}

	private void onSeekComplete() {
		Log.i("FFmpegPlayer.onSeekComplete");
		// Runs the pending seek block at most once; with none pending it only logs.
		if (seekBlock != null) {
			seekBlock.call();
			seekBlock = null;
		}
	}

	public void onPrepared() {
	}

	public void onStalled() {
	}

	public void onNotStalled() {
	}

	private void onBuffering(final boolean buffering) {
		Log.i("FFmpegPlayer onBuffering " + buffering);

		// The listener snapshot is taken on the calling thread and notified later on the executor,
		// so a listener removed in between can still get this event. The other event callbacks
		// follow the same pattern.
		final FFmpegListener[] listeners = getMpegListenersLocked();

		safeExecute(new Runnable() {
			@Override
			public void run() {
				for (FFmpegListener l : listeners) {
					l.onFFBuffering(FFmpegPlayer.this, buffering);
				}
			}
		});
	}

	private void onTranscodeChanged(final int newIndex) {
		Log.i("FFmpegPlayer onTranscodeChanged " + newIndex);

		final FFmpegListener[] listeners = getMpegListenersLocked();

		safeExecute(new Runnable() {
			@Override
			public void run() {
				for (FFmpegListener l : listeners) {
					l.onFFTranscodeIndexChanged(FFmpegPlayer.this, newIndex);
				}
			}
		});
	}

	// Called from native
	public void onTSFileDownloaded(String url, int bytesdownloaded, int transferDuration, int latency, int filesize, int downloadRenditionIndex, int playbackRenditionIndex) {
	}

	private void onQosUpdate(final Map<String, String> info) {
		Log.i("FFmpegPlayer onQosUpdate %s", this);
		final FFmpegListener[] listeners = getMpegListenersLocked();
		Log.i("FFmpegPlayer onQosUpdate got listeners %s", this);
		safeExecute(new Runnable() {
			@Override
			public void run() {
				Log.i("FFmpegPlayer onQosUpdate in executor runnable");
				for (FFmpegListener l : listeners) {
					// A null info map means no listener is notified, though the runnable still
					// runs.
					if (info != null) {
						l.onFFQosUpdate(FFmpegPlayer.this, info);
					}
				}
				Log.i("FFmpegPlayer onQosUpdate executor runnable returning");
			}
		});
		Log.i("FFmpegPlayer onQosUpdate returning %s", this);
	}

	private void onVideoSizeChanged(final int newWidth, final int newHeight) {
		Log.i("FFmpegPlayer onVideoSizeChanged (h:%d x w:%d)", newHeight, newWidth);
		// Width and height are stored before listeners are notified, so a listener that calls
		// getVideoWidth or getVideoHeight sees the new size.
		videoWidth = newWidth;
		videoHeight = newHeight;

		final FFmpegListener[] listeners = getMpegListenersLocked();
		safeExecute(new Runnable() {
			@Override
			public void run() {
				for (FFmpegListener l : listeners) {
					l.onFFVideoSizeChanged(FFmpegPlayer.this, newWidth, newHeight);
				}
			}
		});
	}

	private void onSurfaceChanged(final Surface newSurface) {
		mActiveSurface = new WeakReference<Surface>(newSurface);

		final FFmpegListener[] listeners = getMpegListenersLocked();
		safeExecute(new Runnable() {
			@Override
			public void run() {
				for (FFmpegListener l : listeners) {
					l.onFFSurfaceChanged(FFmpegPlayer.this, newSurface);
				}
			}
		});
	}

	/**
	 * Runs synchronously on the calling thread and asks every listener. When several return a
	 * surface, the last non-null one in registration order wins; null means no listener offered
	 * one.
	 */
	private Surface onAcquireSurface() {
		Surface surface = null;

		FFmpegListener[] listeners = getMpegListenersLocked();
		for (FFmpegListener l : listeners) {
			Surface getSurface = l.onFFAcquireSurface(this);
			if (getSurface != null) {
				surface = getSurface;
			}
		}

		return surface;
	}

	private void onReleaseSurface(final Surface surface) {
		final FFmpegListener[] listeners = getMpegListenersLocked();
		safeExecute(new Runnable() {
			@Override
			public void run() {
				for (FFmpegListener l : listeners) {
					l.onFFReleaseSurface(FFmpegPlayer.this, surface);
				}

				// Clears the active surface only if it is the one being released, so a newer
				// surface set in the meantime by render or onSurfaceChanged is kept.
				if (mActiveSurface.get() == surface) {
					mActiveSurface.clear();
				}
			}
		});
	}

	private native void pauseNative() throws NotPlayingException;

	private native void resumeNative() throws NotPlayingException;

	public native boolean playing();

	public native boolean isAudioOnly();

	@Override
	public void pause() {
		// The superclass timeline is updated even after release; only the native pause is skipped.
		// play and jumpToOffset follow the same order.
		super.pause();
		synchronized (LOCK) {
			if (hasBeenReleased) {
				return;
			}
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new PauseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new PauseTask(this).execute();
			}
		}
	}

	@Override
	public void play() {
		super.play();
		synchronized (LOCK) {
			if (hasBeenReleased) {
				return;
			}
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new ResumeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ResumeTask(this).execute();
			}
		}
	}

	@Override
	public void jumpToOffset(long timeUs, Function block) {
		Log.i("DOING SEEK (" + timeUs + ")");
		super.jumpToOffset(timeUs, block);
		// The block is stored before the release check, so after release it is kept even though no
		// seek task starts.
		seekBlock = block;
		synchronized (LOCK) {
			if (hasBeenReleased) {
				return;
			}
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new SeekTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeUs);
			} else {
				new SeekTask(this).execute(timeUs);
			}
		}
	}

	@Override
	protected void onUpdateTime(final long currentUs, long maxUs, boolean isFinished) {
		super.onUpdateTime(currentUs, maxUs, isFinished);
		// The values are stored before the shared runnable is submitted; maxUs becomes the
		// reported duration.
		this.mCurrentTimeUs = currentUs;
		this.mVideoDurationUs = maxUs;
		this.mIsFinished = isFinished;

		safeExecute(updateTimeRunnable);
	}

	private void safeExecute(Runnable runnable) {
		// Checking isShutdown first skips work after release, where submit would throw
		// RejectedExecutionException.
		if (!executor.isShutdown()) {
			executor.submit(runnable);
		}
	}

	public float getDuration() {
		// Microseconds to seconds; for example 90,500,000 us / 1000 / 1000 = 90.5.
		return mVideoDurationUs / 1000f / 1000f;
	}

	public float getCurrentTime() {
		return mCurrentTimeUs / 1000f / 1000f;
	}


	////////////////////
	//Audio Track Management Code:
	////////////////////
	// NOTE: This "Prepped" Audio Track stuff helps with supporting multiple simultaneous
	//	ffmpegPlayers on the lower end devices. It helps us reuse AudioTracks
	//	so we don't have to hit the limit quite as fast.

	private static Map<String, Map<AudioTrack, Integer>> sPreppedAudioTracks
		= new HashMap<String, Map<AudioTrack, Integer>>();
	/**
	 * The pool track this player currently holds, or null; it is read and written only under
	 * mCurrentAudioTrackLock, together with mCurrentAudioTrackType.
	 */
	private AudioTrack mCurrentAudioTrack = null;
	/**
	 * The pool key the current track was taken under, which releaseAudioTrack needs to find its
	 * usage map.
	 */
	private String mCurrentAudioTrackType = null;
	private Object mCurrentAudioTrackLock = new Object();

	/**
	 * mIsMuted is the requested state and mWasMuted the state last applied to the track;
	 * writeToAudioTrack compares them to decide whether to change volume.
	 */
	private boolean mIsMuted = false;
	private boolean mWasMuted = false;

	private static final float MUTED_VOL = 0.0f;
	private static final float UNMUTED_VOL = 1.0f;

	private int acquireAudioTrack(int sampleRateInHz, int numberOfChannels) {
		// This player's track lock is taken before the shared pool lock, the same order
		// releaseAudioTrack uses. The method returns 0 on success and -1 if a track is already
		// held or none was found. For example, a first player at 44100 Hz stereo creates a track
		// under "sampleRateInHz:44100,numberOfChannels:2"; after it releases, a second player
		// asking for the same pair reuses that track.
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack != null) {
				// This really shouldn't happen in theory:
				Log.e("FFmpegPlayer %x acquireAudioTrack but track already acquired!", mNativePlayer);
				return -1;
			}

			synchronized (sPreppedAudioTracks) {
				String trackType = generateAudioTrackKey(sampleRateInHz, numberOfChannels);

				// Peel off/make sure  a usage map exists for this type of track
				Map<AudioTrack, Integer> trackUsageMap = null;
				if (sPreppedAudioTracks.containsKey(trackType)) {
					trackUsageMap = sPreppedAudioTracks.get(trackType);
				} else {
					trackUsageMap = new HashMap<AudioTrack, Integer>();
					sPreppedAudioTracks.put(trackType, trackUsageMap);
				}

				// from trackUsageMap (& thus sPreppedAudioTracks) get the most
				//	applicable FREE (not already in use i.e. where the value is null) track type: (or create one, if nec)
				AudioTrack audioTrack = null;
				if (trackUsageMap.containsValue(null)) {
					// Yes... .containsValue(null) seems strange...
					//	See: sPreppedAudioTracks: <String, Map<AudioTrack, Integer>>

					// reuse audioTrack from the pool.
					for (Map.Entry<AudioTrack, Integer> entry : trackUsageMap.entrySet()) {
						if (entry.getValue() == null) {
							// A key (AudioTrack) in THIS track type (trackType) map is free to be used:
							audioTrack = entry.getKey();
							break;
						}
					}
				} else {
					// need to create an AudioTrack:
					audioTrack = createAudioTrack(sampleRateInHz, numberOfChannels);
				}

				if (audioTrack == null) {
					// This probably shouldn't happen:
					Log.e("FFmpegPlayer %x acquireAudioTrack free track detected, but then not found!", mNativePlayer);
					return -1;
				}

				// Mark the audio track as claimed:
				trackUsageMap.put(audioTrack, mNativePlayer);

				mCurrentAudioTrack = audioTrack;
				// A reused track may have been left muted by its previous holder, so volume is
				// reset to full on every acquire; the next write mutes it again if this player is.
				mCurrentAudioTrack.setStereoVolume(UNMUTED_VOL, UNMUTED_VOL);
				mWasMuted = false;
				mCurrentAudioTrackType = trackType;
				logPreppedAudioTracks("acquireAudioTrack");
				return 0;
			}
		}
	}

	private int releaseAudioTrack() {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x releaseAudioTrack but no track acquired!", mNativePlayer);
				return -1;
			}

			if (mCurrentAudioTrackType == null) {
				Log.e("FFmpegPlayer %x releaseAudioTrack track acquired, but no type set!", mNativePlayer);
				return -1;
			}

			synchronized (sPreppedAudioTracks) {
				// Look up the usage map for this type of track
				Map<AudioTrack, Integer> trackUsageMap = sPreppedAudioTracks.get(mCurrentAudioTrackType);

				if (trackUsageMap == null) {
					Log.e("FFmpegPlayer %x releaseAudioTrack no track usage map for type '%s'!",
						mNativePlayer,
						mCurrentAudioTrackType
					);
					return -1;
				}

				// This only checks that the handle holds some track of this type; the next check
				// confirms the specific track is in the map.
				if (!trackUsageMap.containsValue(mNativePlayer)) {
					Log.e("FFmpegPlayer %x releaseAudioTrack this player not in the usage map for track type '%s'!",
						mNativePlayer,
						mCurrentAudioTrackType
					);
					return -1;
				}

				if (!trackUsageMap.containsKey(mCurrentAudioTrack)) {
					// Generally, this shouldn't happen:
					Log.e("FFmpegPlayer %x releaseAudioTrack this player's audio track (%s) isn't in the usage map for type '%s'!",
						mNativePlayer,
						mCurrentAudioTrack,
						mCurrentAudioTrackType
					);
					return -1;
				}

				// Free up the associated audio track for use by other ffmpegplayers (if any)
				//	Using Map.put instead of remove, because if we remove, we cannot tell
				//	what track type a given track was used for.
				AudioTrack releasedTrack = mCurrentAudioTrack;
				trackUsageMap.put(mCurrentAudioTrack, null);
				mCurrentAudioTrack = null;
				mCurrentAudioTrackType = null;

				// Reset the audio track for use by other ffmpegplayers (if any)
				//	If the track is in a playing state when we attempt to flush(), we
				//	get an INVALID_OPERATION response (apparently, get playstate
				//	is asynchronous and not immediately reliable)
				int playState = releasedTrack.getPlayState();
				if (playState != AudioTrack.PLAYSTATE_PAUSED) {
					releasedTrack.pause();
				}
				releasedTrack.flush();
				logPreppedAudioTracks("releaseAudioTrack");
				return 0;
			}
		}
	}

	/**
	 * Returns -1 with no track held, -3 if the track is not playing, -4 if AudioTrack.write fails,
	 * and otherwise the byte count write returned.
	 */
	private int writeToAudioTrack(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x writeToAudioTrack without one acquired!", mNativePlayer);
				return -1;
			}

			// Only write while the track is playing; playAudioTrack() starts it
			int playState = mCurrentAudioTrack.getPlayState();
			if (playState != AudioTrack.PLAYSTATE_PLAYING) {
				Log.e("FFmpegPlayer %x writeToAudioTrack but track not in playing state!", mNativePlayer);
				return -3;
			}

			// Only affect (mute/unmute) when the muting state changes
			if (mIsMuted && !mWasMuted) {
				Log.i("FFmpegPlayer writeToAudioTrack muting");
				mCurrentAudioTrack.setStereoVolume(MUTED_VOL, MUTED_VOL);
			} else if (!mIsMuted && mWasMuted) {
				Log.i("FFmpegPlayer writeToAudioTrack unmuting");
				mCurrentAudioTrack.setStereoVolume(UNMUTED_VOL, UNMUTED_VOL);
			}
			// Example: setMuted(true) leaves mWasMuted false, so the next write applies MUTED_VOL
			// and sets mWasMuted true; later writes skip setStereoVolume until the state changes
			// again.
			mWasMuted = mIsMuted;

			int bytesWritten = mCurrentAudioTrack.write(audioData, offsetInBytes, sizeInBytes);

			if (bytesWritten < 0) {
				Log.e("FFmpegPlayer %x writeToAudioTrack write returned %d!", mNativePlayer, bytesWritten);
				return -4;
			}

			return bytesWritten;
		}
	}

	public void setMuted(boolean b) {
		// The previous state is marked as the opposite so the next writeToAudioTrack sees a change
		// and applies the volume once, on the writing thread, however often this is called.
		mWasMuted = !b;
		mIsMuted = b;
	}

	public boolean getMuted() {
		return mIsMuted;
	}

	// called from native thread
	@SuppressWarnings("unused")
	private int playAudioTrack() {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x playAudioTrack without one acquired!", mNativePlayer);
				return -1;
			}

			// Play the track if we need to:
			int playState = mCurrentAudioTrack.getPlayState();
			// Starts the track only when it is not already playing, so repeated calls do nothing
			// extra; writeToAudioTrack rejects writes until this has run.
			if (playState != AudioTrack.PLAYSTATE_PLAYING) {
				mCurrentAudioTrack.play();
			}
			return 0;
		}
	}

	// called from native thread
	@SuppressWarnings("unused")
	private int pauseAudioTrack() {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x pauseAudioTrack without one acquired!", mNativePlayer);
				return -1;
			}

			// Pause the track if we need to:
			int playState = mCurrentAudioTrack.getPlayState();
			// Pauses only when the track is not already paused; it returns -1 with no track held.
			if (playState != AudioTrack.PLAYSTATE_PAUSED) {
				mCurrentAudioTrack.pause();
			}
			return 0;
		}
	}

	// called from native thread
	@SuppressWarnings("unused")
	private int getAudioTrackSampleRate() {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x getAudioTrackSampleRate without a track acquired!", mNativePlayer);
				return -1;
			}

			// Reports the real track's value, or -1 with no track held.
			return mCurrentAudioTrack.getSampleRate();
		}
	}

	// called from native thread
	@SuppressWarnings("unused")
	private int getAudioTrackChannelCount() {
		synchronized (mCurrentAudioTrackLock) {
			if (mCurrentAudioTrack == null) {
				Log.e("FFmpegPlayer %x getChannelCount without a track acquired!", mNativePlayer);
				return -1;
			}

			// Can be lower than the count requested at acquire time when createAudioTrack fell
			// back to fewer channels; -1 with no track held.
			return mCurrentAudioTrack.getChannelCount();
		}
	}

	// helper function to spew an output of all the "prepped" audio tracks stored
	@SuppressWarnings("UnusedDeclaration")
	private void logPreppedAudioTracks(String prefix) {
		// Builds one log line listing every pool key and, for each track, its holder's handle or
		// that it is free. Taking the pool lock again is allowed when a caller already holds it,
		// because Java monitors are reentrant.
		String output = String.format("FFmpegPlayer %x %s logPreppedAudioTracks() ", mNativePlayer, prefix);

		synchronized (sPreppedAudioTracks) {
			for (String type : sPreppedAudioTracks.keySet()) {
				output += String.format("Track Type:'%s' { ", type);
				for (AudioTrack track : sPreppedAudioTracks.get(type).keySet()) {
					Integer playerRef = sPreppedAudioTracks.get(type).get(track);

					if (playerRef != null) {
						output += String.format("(%s held by %x) ", track, playerRef);
					} else {
						output += String.format("(%s is free) ", track);
					}
				}
				output += "} ";
			}
		}

		Log.i(output);
	}

	/**
	 * Creates a 16-bit PCM streaming track on the music stream with the minimum buffer size.
	 * Counts of 7, above 8, or below 1 use stereo. On IllegalArgumentException it retries with 2
	 * channels if the count was above 2, then with 1, and rethrows at 1 or below. For example, 6
	 * tries the 5.1 mask, then stereo, then mono.
	 */
	private static AudioTrack createAudioTrack(int sampleRateInHz, int numberOfChannels) {
		AudioTrack audioTrack = null;
		// Falls back to fewer channels until a track can be created
		while (audioTrack == null) {
			int channelType;

			if (numberOfChannels == 1) {
				channelType = AudioFormat.CHANNEL_OUT_MONO;
			} else if (numberOfChannels == 2) {
				channelType = AudioFormat.CHANNEL_OUT_STEREO;
			} else if (numberOfChannels == 3) {
				channelType = AudioFormat.CHANNEL_OUT_STEREO |
					AudioFormat.CHANNEL_OUT_FRONT_CENTER;
			} else if (numberOfChannels == 4) {
				channelType = AudioFormat.CHANNEL_OUT_QUAD;
			} else if (numberOfChannels == 5) {
				channelType = AudioFormat.CHANNEL_OUT_QUAD |
					AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			} else if (numberOfChannels == 6) {
				channelType = AudioFormat.CHANNEL_OUT_5POINT1;
			} else if (numberOfChannels == 8) {
				channelType = AudioFormat.CHANNEL_OUT_7POINT1;
			} else {
				channelType = AudioFormat.CHANNEL_OUT_STEREO;
			}

			try {
				int minBufferSizeInBytes = AudioTrack.getMinBufferSize(
					sampleRateInHz,
					channelType,
					AudioFormat.ENCODING_PCM_16BIT
				);

				audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					sampleRateInHz,
					channelType,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufferSizeInBytes,
					AudioTrack.MODE_STREAM
				);
			} catch (IllegalArgumentException iae) {
				audioTrack = null;
				if (numberOfChannels > 2) {
					numberOfChannels = 2;
				} else if (numberOfChannels > 1) {
					numberOfChannels = 1;
				} else {
					throw iae;
				}
			}
		}

		return audioTrack;
	}

	private static String generateAudioTrackKey(int sampleRateInHz, int numberOfChannels) {
		// Builds keys such as "sampleRateInHz:48000,numberOfChannels:2"; equal pairs share one
		// pool entry.
		return ("sampleRateInHz:" + sampleRateInHz) + ",numberOfChannels:" + numberOfChannels;
	}


	////////////////////
	//End Audio Track Management
	////////////////////

	public void setDataSource(final String stringUrl) {
		synchronized (LOCK) {
			// Ignored after release; the outcome reaches listeners through onFFDataSourceLoaded.
			if (hasBeenReleased) {
				return;
			}
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new SetDataSourceTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringUrl);
			} else {
				new SetDataSourceTask(this).execute(stringUrl);
			}
		}
	}

	public void addMpegListener(FFmpegListener listener) {
		Log.i("FFmpegPlayer addMpegListener adding listener:%s to player:%s", listener, this);
		addMpegListenerLocked(listener);
	}

	public void removeMpegListener(FFmpegListener listener) {
		Log.i("FFmpegPlayer removeMpegListener removing listener:%s from player:%s", listener, this);
		removeMpegListenerLocked(listener);
	}

	/**
	 * A static fair lock shared by every player, so only one thread at a time holds it across all
	 * instances; as a ReentrantLock it must be unlocked on the thread that locked it.
	 */
	private static ReentrantLock mActivePlayerLock = new ReentrantLock(true);

	private synchronized void readLockActivePlayer() {
		Log.i("FFmpegPlayer readLockActivePlayer() (mNativePlayer:%x, this:%s)", mNativePlayer, this);
		mActivePlayerLock.lock();
	}

	private synchronized void readUnlockActivePlayer() {
		Log.i("FFmpegPlayer readUnlockActivePlayer() (mNativePlayer:%x, this:%s)", mNativePlayer, this);
		mActivePlayerLock.unlock();
	}

}
