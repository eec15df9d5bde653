/*
 * An FFmpegPlayer that registers itself as its own FFmpeg listener and turns engine events into
 * VVBasicPlayerDelegate calls, offset cue points and end-of-media observers. Instances come from
 * bufferedPlayerFromURL, which stores the delegate and URL, attaches the listener and only then
 * sets the data source. The error field holds the latest error from load, pause or resume, and is
 * passed along in the prepared, stalled and end callbacks. The end is detected in onFFUpdateTime,
 * which notifies the delegate first and then every registered end observer.
 */
package com.obteto.mobilesdk.vplayer;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;

import com.obteto.mobilesdk.ffmpeg.FFmpegListener;
import com.obteto.mobilesdk.ffmpeg.FFmpegPlayer;
import com.obteto.mobilesdk.ffmpeg.FFmpegStreamInfo;
import com.obteto.mobilesdk.ffmpeg.NotPlayingException;
import com.obteto.mobilesdk.ffmpeg.OnTSFileDownloadedListener;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class VVBasicPlayer extends FFmpegPlayer implements FFmpegListener {

    private WeakReference<Context> context = new WeakReference<Context>(null);
	private VVBasicPlayerDelegate delegate;
    private String _url;
    private List<Function> reachedEndObservers = new ArrayList<Function>();
    private Exception error;
    private OnTSFileDownloadedListener tsFileListener;

    /**
     * Public static list read by PlayerMonitorView to display players.
     */
    public  static List<VVBasicPlayer> playerInstances = new ArrayList<VVBasicPlayer>();

    /**
     * The context is cast to Activity for the superclass, so passing any other Context type throws
     * ClassCastException.
     */
    private VVBasicPlayer(Context ctx, boolean autoplay) {
        super((Activity)ctx, autoplay);
        context = new WeakReference<Context>(ctx);
    }

    protected static VVBasicPlayer bufferedPlayerFromURL(Context ctx, String url, VVBasicPlayerDelegate playerDelegate, boolean autoplay) {
        VVBasicPlayer bPlayer = new VVBasicPlayer(ctx, autoplay);
        bPlayer.bufferMediaSource(url, playerDelegate);
        return bPlayer;
    }

    private void bufferMediaSource(String url, VVBasicPlayerDelegate playerDelegate) {
        this.delegate = playerDelegate;
        _url = url;
        // The listener is attached before setDataSource so load events reach onFFDataSourceLoaded.
        this.addMpegListener(this);
        this.setDataSource(_url);
    }

    protected void cancel() {
        Log.i("VVBasicPlayer cancel() %s", toString());
        // Cue points and end observers are dropped before release and reset, so reachedEnd no
        // longer finds any end observer to call.
        removeAllObservers();
        release();
        reset();
    }

    @Override
    public void setMuted(boolean b) {
        Log.i("VVBasicPlayer.setMuted(%s) url=[%s]", b+"", _url);
        super.setMuted(b);
    }

    public void setOnTSFileDownloadedListener(OnTSFileDownloadedListener l) {
        tsFileListener = l;
    }

    public void onMetadata(String data) {
        // Metadata arrives as a JSON array, and the object at index 1 goes to the delegate. JSON
        // errors are swallowed, which drops the payload.
        if(delegate!=null&&data!=null) {
            JSONArray payloadArray = null;
            try {
                payloadArray = new JSONArray(data);
                if(payloadArray != null && payloadArray.length() > 0) {
                    delegate.timedMetaData(this, payloadArray.getJSONObject(1));
                }
            } catch (JSONException e) {}
        }
    }

    public void onPrepared() {
        Log.i("VVBasicPlayer.onPrepared");
        // Passes the stored error, null unless a load, pause or resume reported one.
        delegate.bufferCompleteWithError(this, error);
    }

    public void onStalled() {
        Log.i("VVBasicPlayer.onStalled");
        delegate.playerStalledWithError(this, error);
    }

    public void onNotStalled() {
        Log.i("VVBasicPlayer.onNotStalled");
        delegate.playerRecoveredFromStall(this);
    }

    public Function addOffsetObserver(float callTime, Function block) {
        // Infinity means the end of media and maps to an end observer instead of a cue point.
        if(callTime == Float.POSITIVE_INFINITY) {
            return addEndObserver(block);
        }
        // Seconds become microseconds for the cue point: 2.5 becomes 2,500,000.
        return addCuePoint((long) (callTime * 1000*1000), block);
    }

    public Function addEndObserver(Function block) {
        reachedEndObservers.add(block);
        // Returns the same block as the handle to pass to cancelObserver.
        return block;
    }

    public void cancelObserver(Function block) {
        // Removes from both places, so the handle works whether it came from a cue point or an end
        // observer.
        removeCuePoint(block);
        reachedEndObservers.remove(block);
    }

    private void removeAllObservers() {
        removeAllCuePoints();
        reachedEndObservers.clear();
    }

    private void reachedEnd() {
        Log.i("VVBasicPlayer.reachedEnd() ["+_url+"]");
        if(delegate!=null)
            delegate.playerReachedEndWithError(this, error);

        // Iterates a copy so an observer may cancel or add observers during the call without a
        // ConcurrentModificationException.
        List<Function> tmpEndObservers = new ArrayList<Function>();
        tmpEndObservers.addAll(reachedEndObservers);
        for(Function block : tmpEndObservers) {
            block.call();
        }
    }

    public String url() {
        return _url;
    }

	@Override
	public void onTSFileDownloaded(String url, int bytesDownloaded,
			int downloadTime, int latency, int segmentNumber,
			int renditionDescriptor, int statusCode) {
        Log.i("FFmpegPlayer onTSFileDownloaded "
                        + "url=[%s], "
                        + "bytesDownloaded=[%d], "
                        + "downloadTime=[%d], "
                        + "latency=[%d], "
                        + "segmentNumber=[%d], "
                        + "renditionDescriptor=[%d], "
                        + "statusCode=[%d]",
                url,                    //url
                bytesDownloaded,        //bytesDownloaded
                downloadTime,           //downloadTime
                latency,                //latency
                segmentNumber,          //segmentNumber
                renditionDescriptor,    //renditionDescriptor
                statusCode              //statusCode
        );
        // Forwarded only when a listener has been set; the values are passed unchanged.
        if(tsFileListener != null)
            tsFileListener.onTSFileDownloaded(
                    url,                    //url
                    bytesDownloaded,        //bytesDownloaded
                    downloadTime,           //downloadTime
                    latency,                //latency
                    segmentNumber,          //segmentNumber
                    renditionDescriptor,    //renditionDescriptor
                    statusCode              //statusCode
            );
    }

    @Override
    public void onFFDataSourceLoaded(FFmpegPlayer p, Exception err, FFmpegStreamInfo[] streams) {
        Log.i("VVBasicPlayer.onFFDataSourceLoaded()");
        // A null error overwrites any earlier one. Only a failure calls the delegate here;
        // otherwise the stored null is what onPrepared passes.
        this.error = err;
        if(error !=null) {
            delegate.bufferCompleteWithError(this, error);
        }

    }

    @Override
    public void onFFVideoSizeChanged(FFmpegPlayer p, int newWidth, int newHeight) {

    }

    @Override
    public void onFFResume(FFmpegPlayer p, NotPlayingException err) {
        Log.i("VVBasicPlayer.onFFResume()");
        // Stores the result even when null, clearing any earlier error.
        this.error = err;
    }

    @Override
    public void onFFPause(FFmpegPlayer p, NotPlayingException err) {
        Log.i("VVBasicPlayer.onFFPause()");
        this.error = err;
    }

    @Override
    public void onFFUpdateTime(FFmpegPlayer p, long mCurrentTimeUs,
            long mVideoDurationUs, boolean isFinished) {
        // Time updates are ignored apart from the finishing one.
        if(isFinished) {
            Log.i("VVBasicPlayer.onFFUpdateTime(finished) player=[%s]", this+"");
            reachedEnd();
        }
    }

    @Override
    public void onFFBuffering(FFmpegPlayer p, boolean b) {
        Log.i("VVBasicPlayer.onFFBuffering("+b+")");
        if (delegate != null)
            delegate.playerBuffering(this, b);
    }

    @Override
    public void onFFQosUpdate(FFmpegPlayer p, Map<String, String> info) {

    }

    @Override
    public void onFFSurfaceChanged(FFmpegPlayer p, Surface s) {

    }

    @Override
    public Surface onFFAcquireSurface(FFmpegPlayer p) {
        // Null: this listener supplies no surface.
        return null;
    }

    @Override
    public void onFFReleaseSurface(FFmpegPlayer p, Surface s) {

    }

    @Override
    public void onFFPlayerDied(FFmpegPlayer p) {
        Log.i("VVBasicPlayer.onFFPlayerDied");
    }

    @Override
    public void onFFTranscodeIndexChanged(FFmpegPlayer p, int newIndex) {

    }
}
