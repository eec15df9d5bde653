/*
 * Wraps its own SurfaceTexture in a Surface for other code to render into, while the view itself
 * starts fully transparent. The Surface is made in onSurfaceTextureAvailable and released in
 * onSurfaceTextureDestroyed. Callers either queue Runnables to run once it exists, or block in
 * waitUntilSurfaceTextureAvailable until notifyAll wakes them. Runnables queued with onNextFrame
 * run once, on the next frame update. Each Surface made here is a DebugSurface, whose static
 * counters log how many instances are live and how many are unreleased.
 */
package com.obteto.mobilesdk.vplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.obteto.mobilesdk.util.Log;

import java.util.HashSet;
import java.util.Set;

public class VVSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
	private Surface mSurface = null;

	/**
	 * Pending callbacks, run and cleared when the Surface appears; this is a HashSet, so one
	 * Runnable added twice runs once.
	 */
	private Set<Runnable> mSurfaceTextureAvailableCallbacks = new HashSet<Runnable>();
	/**
	 * Guarded by locking the set itself, not the view, so queueing a frame callback never waits on
	 * the view's monitor.
	 */
	private Set<Runnable> mNextFrameCallbacks = new HashSet<Runnable>();
	private boolean mDestroyed = false;
	
	/**
	 * Shared by all views: count drops only when a DebugSurface is finalized, and unreleasedCount
	 * drops on its first release.
	 */
	private static Integer count = 0;
	private static Integer unreleasedCount = 0;

	private class DebugSurface extends Surface {
		/**
		 * Keeps a second release() from decrementing unreleasedCount again.
		 */
		boolean released = false;

		/**
		 * Create a Surface associated with the given SurfaceTexture. Frames
		 * sent to the Surface will be injected into the SurfaceTexture and
		 * available to the SurfaceTexture's GL consumer as external textures.
		 * 
		 * @param surfaceTexture
		 *            The SurfaceTexture to feed.
		 */
		public DebugSurface(SurfaceTexture surfaceTexture) {
			super(surfaceTexture);
			// The lock is on the class, not on the Integer in count that count++ replaces.
			synchronized(DebugSurface.class) {
				count++;
				unreleasedCount++;
				Log.i("VVSurfaceView alloc DebugSurface (%d on heap, %d unreleased), %s", count, unreleasedCount, this);
			}
		}

		@Override
		public void release() {
			super.release();
			synchronized(DebugSurface.class) {
				if (!released) {
					released = true;
					unreleasedCount--;
					Log.i("VVSurfaceView DebugSurface.release() (%d on heap, %d unreleased), %s", count, unreleasedCount, this);
				} else {
					Log.i("VVSurfaceView DebugSurface.release() double release. (%d on heap, %d unreleased), %s", count, unreleasedCount, this);
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			synchronized(DebugSurface.class) {
				count--;
				Log.i("VVSurfaceView freed DebugSurface (%d on heap, %d unreleased), %s", count, unreleasedCount, this);
			}
		}
		
		
	}
	
    public VVSurfaceView(Context ctx)
    {
        this(ctx, null);
    }

    public VVSurfaceView(Context ctx, AttributeSet attrs)
    {
        this(ctx, attrs, 0);
    }

    public VVSurfaceView(Context ctx, AttributeSet attrs, int defStyleAttr)
    {
        super(ctx, attrs, defStyleAttr);
       this.setSurfaceTextureListener(this);
       this.setAlpha(0.0f);
    }

	@Override
	public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.i("VVSurfaceView onSurfaceTextureAvailable() called");
		// Made before the callbacks run, so a callback that calls getSurface receives it.
		mSurface = createSurface();
		for (Runnable runnable : mSurfaceTextureAvailableCallbacks) {
			runnable.run();
		}
		mSurfaceTextureAvailableCallbacks.clear();
		// Wakes threads blocked in waitUntilSurfaceTextureAvailable.
		notifyAll();
		Log.i("VVSurfaceView onSurfaceTextureAvailable() returning.");
	}
	
	@Override
	public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i("VVSurfaceView onSurfaceTextureDestroyed() called.");
		// onSurfaceTextureAvailable does not clear this, so isDestroyed keeps reporting true
		// afterwards.
		mDestroyed = true;
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
			// Collecting and finalizing here lets the DebugSurface finalizers log the lowered heap
			// count.
			System.gc();
			System.runFinalization();
		}
		Log.i("VVSurfaceView onSurfaceTextureDestroyed() returning.");
		// Returning true tells TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.i("VVSurfaceView onSurfaceTextureSizeChanged() nop");
	}

	@Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.i("VVSurfaceView onSurfaceTextureUpdated() called");
	    synchronized(mNextFrameCallbacks) {
            if (mNextFrameCallbacks.size() > 0) {
            	// Taken out first, so a callback may queue another for the next frame
            	Runnable[] callbacks = mNextFrameCallbacks.toArray(new Runnable[0]);
            	mNextFrameCallbacks.clear();
            	for (Runnable r : callbacks) {
            	    r.run();
            	}
            }
	    }
		Log.i("VVSurfaceView onSurfaceTextureUpdated() returning.");
    }
	
	/**
	 * Runs the Runnable at once on the caller's thread if a Surface exists; otherwise it runs
	 * later, on the thread delivering onSurfaceTextureAvailable.
	 */
	public synchronized void onSurfaceTextureAvailable(Runnable runnable) {
		if (mSurface == null) {
			mSurfaceTextureAvailableCallbacks.add(runnable);
		} else {
			runnable.run();
		}
	}
	
	public void onNextFrame(Runnable runnable) {
        synchronized(mNextFrameCallbacks) {
        	mNextFrameCallbacks.add(runnable);
        }
	}
	
	protected synchronized void waitUntilSurfaceTextureAvailable() {
		try {
			// Looping rechecks mSurface after spurious wakeups; an interrupt ends the wait early
			// with the interrupt flag restored, so the Surface may still be null on return.
			while (mSurface == null) {
				Log.i("VVSurfaceView waitUntilSurfaceTextureAvailable() waiting...");
				wait();
			}
		} catch (InterruptedException e) {
			Log.e("VVSurfaceView waitUntilSurfaceTextureAvailable received an InterruptedException.");
			Thread.currentThread().interrupt();
		}
		Log.i("VVSurfaceView waitUntilSurfaceTextureAvailable() returning.");
	}
	
	protected synchronized Surface getSurface() {
		Log.i("VVSurfaceView getSurface()");
		return mSurface;
	}
	
	private synchronized Surface createSurface() {
		assert(getSurfaceTexture() != null);

		Surface surface = new DebugSurface(getSurfaceTexture());
		
		return surface;
	}
	
	protected synchronized boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Swaps in a fresh Surface on the same SurfaceTexture, so mSurface stays non-null; with no
	 * Surface it does nothing.
	 */
	protected synchronized void release() {
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
			mSurface = createSurface();
			System.gc();
			System.runFinalization();
		}
	}

	// True if the given surface is the one currently held by this view
	protected boolean holdsSurface(Surface sur) {
		// Without this, a null argument would match while the view holds no Surface.
		if (sur == null) {
			return false;
		}
		return mSurface == sur;
	}

	
}
