package com.obteto.mobilesdk.ffmpeg;

import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimelineManager {

    /**
     * Cue points are grouped into 5 second buckets keyed by bucket start, so a cue at 12.3 s sits
     * under key 10,000,000.
     */
    private final long BUCKET_TIME_SIZE = 5l * 1000l * 1000l; // 5 seconds in microseconds (5*1000*1000)
    private Map<Long, List<CuePoint>> cuePoints = new HashMap<>();

    private long lastTimeUpdateUs;
    private long lastMaxUs;

    private class CuePoint {
        Function block;
        long callTimeUs;
        boolean fired;
    }

    public Function addCuePoint(long callTimeUs, Function block) {
        // Put this cuepoint in the correct bucket
        int div = (int)(callTimeUs / BUCKET_TIME_SIZE);
        long bucketIndex = (long)div * BUCKET_TIME_SIZE;

        if (cuePoints.get(bucketIndex) == null) {
            cuePoints.put(bucketIndex, new ArrayList<>());
        }

        CuePoint cue = new CuePoint();
        cue.block = block;
        cue.callTimeUs = callTimeUs;
        cuePoints.get(bucketIndex).add(cue);

        return block;
    }

    public void reset() {
        lastTimeUpdateUs = 0;
        resetCuepoints();
    }

    public void pause() {
        // Reset the cuepoints  so if you restart the fire again
        resetCuepoints();
    }

    public void play() {
        onUpdateTime(lastTimeUpdateUs, lastMaxUs, false);
    }

    /**
     * Only clears state; toUs and block are not used here.
     */
    public void jumpToOffset(long toUs, Function block) {
        lastTimeUpdateUs = 0;
        resetCuepoints();
    }

    /**
     * Only the bucket holding the last update time is re-armed, so cues in other buckets keep
     * their fired flag.
     */
    private synchronized void resetCuepoints() {
        // Get the current bucket to operate on

        int div = (int)(lastTimeUpdateUs / BUCKET_TIME_SIZE);
        long bucketIndex = (long)div * BUCKET_TIME_SIZE;
        if (cuePoints.get(bucketIndex) != null && cuePoints.get(bucketIndex).size() > 0) {
            for (CuePoint cue : cuePoints.get(bucketIndex)) {
                cue.fired = false;
            }
        }
    }

    public synchronized void removeCuePoint(Function block) {

        // Removes every cue wrapping this block, in every bucket; an emptied bucket list stays in
        // the map.
        for (Long key : cuePoints.keySet()) {
            // Buckets hold CuePoint wrappers, so match on the wrapped block
            Iterator<CuePoint> it = cuePoints.get(key).iterator();
            while (it.hasNext()) {
                if (it.next().block == block) {
                    it.remove();
                }
            }
        }
    }

    public synchronized void removeAllCuePoints() {
        cuePoints.clear();
    }

    protected synchronized void onUpdateTime(long currentUs, long maxUs, boolean isFinished) {
        // The current bucket, and the last update's too when it is under one bucket back, so a cue
        // just before an edge still fires; after a jump, the current bucket only
        long fromUs = currentUs - lastTimeUpdateUs < BUCKET_TIME_SIZE ? lastTimeUpdateUs : currentUs;
        int div = (int)(fromUs / BUCKET_TIME_SIZE);
        for (long bucketIndex = (long)div * BUCKET_TIME_SIZE; bucketIndex <= currentUs; bucketIndex += BUCKET_TIME_SIZE) {
            if (cuePoints.get(bucketIndex) != null && cuePoints.get(bucketIndex).size() > 0) {
                for (CuePoint cue : cuePoints.get(bucketIndex)) {

                    // Cuepoint should fire if the lastTimeUpdateUs is less/eq to the cuepoint
                    // and the current time is GREATER (not eq) to the cuepoint
                    if (lastTimeUpdateUs <= cue.callTimeUs &&
                        currentUs > cue.callTimeUs &&
                        !cue.fired                      ) {
                        cue.fired = true;

                        Log.i("FIRING CuePoint time=[" + (cue.callTimeUs /1000/1000) + "]");

                        cue.block.call();
                    }
                }
            }
        }

        // Saved after firing so the next update measures from this time; play() replays it.
        lastTimeUpdateUs = currentUs;
        lastMaxUs = maxUs;
    }



}
