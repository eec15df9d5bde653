/*
 * Schedules tracking URL requests at points in a creative's playback and keeps elapsed time across
 * start, stop and seek. Each add call records a detail map of type, URL and interval: a negative
 * interval is a fraction of the duration, a non-negative one is seconds. setPlayer sets the
 * duration and registers each recorded detail as an offset or end observer on the player. Details
 * added after that are registered at once. A fired observer requests its URL on a shared pool.
 * start, stop, jumpToTime and setPlayer repeat on the parent handler, so a chain of handlers
 * follows one player.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;
import com.obteto.mobilesdk.vmap.VVTrackingType;
import com.obteto.mobilesdk.vplayer.VVBasicPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.web.client.RestTemplate;

public class VVTimerHandler {

    /**
     * Kept after registration so setPlayer can register every detail on the player it receives,
     * including details added before any player existed.
     */
    private List<Map<String, Object>> timerDetails = new ArrayList<Map<String, Object>>();
    private VVBasicPlayer player;
    /**
     * Starts infinite, which blocks start() until setPlayer supplies a finite value.
     */
    private float duration;
    /**
     * Wall-clock milliseconds, shifted back by elapsedTime on each start.
     */
    private long startDate;
    /**
     * Milliseconds of playback already done; jumpToTime sets it from seconds times 1000.
     */
    private long elapsedTime;
    private boolean running;
    private VVTimerHandler parentTimerHandler;
    private VVErrorHandler errorHandler;
    private  List<Object> timers = new ArrayList<Object>();
    /**
     * All handlers share one 20-thread pool, so tracking requests run off the calling thread
     * and a handler per creative adds no threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * A null parentHandler makes this handler the top of the chain.
     */
    static public VVTimerHandler initWithParentHandler(VVTimerHandler parentHandler, VVErrorHandler errors) {
        VVTimerHandler handler = new VVTimerHandler();
        handler.elapsedTime = 0;
        handler.duration = Float.POSITIVE_INFINITY;
        handler.running = false;
        handler.parentTimerHandler = parentHandler;
        handler.errorHandler = errors;
        return handler;
    }

    public boolean addTimerForEvent(VVTrackingType type, String urlString) {
        float interval;

        // Progress events carry their own offset and must go through addTimerForProgressString.
        if (type == VVTrackingType.TimerProgress) {
            Log.i("Cannot process VVTrackingTypeTimerProgress with this method");
            return false;
        }

        switch (type) {
        // Quartiles and completion are stored as negative fractions, such as -0.75 for the third
        // quartile, resolved against the duration once it is known.
        case TimerFirstQuartile:
            interval = -0.25f;
            break;
        case TimerSecondQuartile:
            interval = -0.5f;
            break;
        case TimerThirdQuartile:
            interval = -0.75f;
            break;
        case TimerComplete:
            interval = -1.0f;
            break;
        // Every creative view fires as the creative starts showing.
        case LinearCreativeView:
        case NonLinearCreativeView:
        case CompanionCreativeView:
        case IconCreativeView:
        case ContentCreativeView:
        case TimerStart:
            interval = 0.0f;
            break;
       default:
           Log.i("Invalid TimerType: " + type);
           return false;
        }

        // With a player already set, the new detail is registered immediately; otherwise setPlayer
        // registers it later.
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("type", type);
        details.put("urlString", urlString);
        details.put("interval", interval);
        this.timerDetails.add(details);
        if (this.player != null) {
            this.setTimerFromDetails(this.player, details);
        }
        return true;
    }

    public boolean addTimerForProgressString(String prog, String urlString) {
        // A POSITIVE_INFINITY result means the string could not be read; a percentage gives a
        // negative fraction like the quartiles.
        float interval = VVUtils.intervalFromString(prog);
        if (interval == Float.POSITIVE_INFINITY) {
            Log.i("Cannot interpret progress string: " + prog);
            return false;
        }

        Map<String, Object> details = new HashMap<String, Object>();
        details.put("type", VVTrackingType.TimerProgress);
        details.put("urlString", urlString);
        details.put("interval", interval);
        this.timerDetails.add(details);
        if (this.player != null) {
            this.setTimerFromDetails(this.player, details);
        }
        return true;
    }

    // start doing work every timer interval
    public void start() {

        if (this.running) {
            Log.i("warning: attempted to start a timer that is already running. Will ignore.");
            return;
        }

        if (this.duration == Float.POSITIVE_INFINITY) {
            Log.i("error: infinite duration for VVTimerHandler");
            return;
        }

        // start parent timer as well
        if (this.parentTimerHandler != null) {
            // The parent starts first; a parent that is already running only logs a warning and
            // returns.
            this.parentTimerHandler.start();
        }

        this.running = true;

        // Moves the start back by elapsedTime so that a resumed timer keeps its earlier progress.
        this.startDate = System.currentTimeMillis() - this.elapsedTime;

        if (this.timers != null) {
            for ( Map<String, Object> details : this.timerDetails) {
                float interval = (float)details.get("interval");
                if (interval < 0) {
                    // negative interval is a fraction of duration
                    interval = interval*(-this.duration);
                }
    
                if (interval > this.elapsedTime) {
                    interval = Float.POSITIVE_INFINITY;
                }
            }
        } else {
            Log.i("error: no duration set");
        }
    }

    public void stop() {
        if (!this.running) {
            Log.i("warning: attempt to stop a timer that is not running. Will ignore.");
            return;
        }

        this.running = false;
        // The time since startDate becomes elapsedTime, so the next start() resumes from it.
        this.elapsedTime = -VVUtils.timeSinceNow(this.startDate);

        if (this.parentTimerHandler != null) {
            this.parentTimerHandler.stop();
        }

    }

    private void fireTimer(final Map<String, Object> details) {

        // Each request runs on the shared pool with a new RestTemplate and a cache-busted URL; the
        // response body is ignored and a failure is only logged.
        executor.submit(new Runnable() {

            @Override
            public void run() {

                String url = VVUtils.cacheBreak((String) details.get("urlString"));
                try {
                    RestTemplate REST = VVRestTemplate.newREST();
                    REST.getForObject(url, String.class);
                    Log.i("fireTimer success for url=%s", url);
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
                
            }
        });

    }

    public void jumpToTime(float time) {

        if (time < 0) {
            Log.e("warning: attempt to jump to time less than beginning.  Will go to beginning instead.");
            time = 0;
        }

        // Clamps time into 0 to duration; the clamped value becomes the elapsed time here and in the
        // parent handler.
        if (time > this.duration) {
            Log.e("warning: attempted to jump to time greater than duration. Will go to end instead.");
            time = this.duration;
        }

        // A running timer is stopped and restarted so startDate is recomputed from the new
        // elapsedTime; a jump to 12.5 s sets 12500 ms.
        boolean wasRunning = this.running;

        if (this.running) {
            this.stop();
        }
        this.elapsedTime = (long) (time * 1000);

        if (wasRunning) {
            this.start();
        }

        if (this.parentTimerHandler != null) {
            this.parentTimerHandler.jumpToTime(time);
        }
    }

    /**
     * A player duration of zero or less falls back to fallbackDuration; the parent gets the same
     * fallback.
     */
    public void setPlayer(VVBasicPlayer player, float fallbackDuration) {
        this.player = player;

        // The player's duration is used when positive; player must be non-null, since it is read
        // here.
        if (player.getDuration() > 0) {
            this.duration = player.getDuration();
        } else {
            this.duration = fallbackDuration;
        }
        for ( Map<String, Object> details : this.timerDetails) {
            this.setTimerFromDetails(player, details);
        }

        if (this.parentTimerHandler != null) {
            this.parentTimerHandler.setPlayer(player, fallbackDuration);
        }
    }

    private void setTimerFromDetails(VVBasicPlayer player, final Map<String, Object> details) {

        float time = (float)(details.get("interval"));
        if (time < 0) {
            // non-absolute time must be calculated (quartile stuff)
            if (this.duration > 0 && this.duration != Float.POSITIVE_INFINITY) {
                // With a 30-second duration, -0.75 becomes 22.5 s; with no positive finite
                // duration, the detail is left unregistered.
                time = (-time)*this.duration;
            } else {
                return;
            }
        }

        // Times within 0.25 s of the end use the end observer: with duration 30, completion (30)
        // and a 29.9 s progress point fire at the end, while 29.7 s gets an offset observer.
        if (time >= this.duration - 0.25) {
            // explicit buffer zone triggers immediately before end
            player.addEndObserver(new Function() {
                public void call(Object... object){
                    reportTimerEvent(details);
                }
            });

        } else {
            player.addOffsetObserver(time, new Function() {
                public void call(Object... object){
                    reportTimerEvent(details);
                }
            });
        }

    }

    /**
     * Public so a detail can also be fired directly, outside any player observer.
     */
    public void reportTimerEvent(Map<String, Object> details) {
        this.fireTimer(details);
    }

}
