/*
 * Counts down a duration in seconds and reports the remaining time to a Function. It reports
 * either every interval or only once, at the end. initWithInterval starts java.util.Timer tasks
 * whose fire runnables call func with the remaining time, or 0 once it runs out. stop freezes the
 * elapsed time and the pause point and cancels pending tasks. resume back-dates the clock and
 * first schedules a shortened odd interval to finish the interrupted tick, then returns to the
 * regular period.
 */
package com.obteto.mobilesdk.vast;

import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VVCountdownTimer
{
	private float interval; // in seconds
	private float oddInterval = 0.0f; // in seconds
	/**
	 * In seconds; Float.POSITIVE_INFINITY means no end, in which case remainingTime stays infinite
	 * and interval ticks never stop.
	 */
	private float duration;
	/**
	 * Wall-clock millis of the latest interval tick; stop and resume use it to work out how much
	 * of the interrupted interval was left.
	 */
	private long _lastIntervalTick;
	private long _pauseTime;
	private long _elapsedTime;
	private Function func;
	/**
	 * Starts true because initWithInterval begins counting at creation, with no separate start
	 * call.
	 */
	private boolean _running = true;
	private long startTime;

	
	private TimerTask oddIntervalTimerTask;
	private TimerTask intervalTimerTask;
	private TimerTask finishedTimerTask;
	
	
	
  /**
   * Returns null when func is null, or when there is no usable interval and the duration is
   * infinite. A duration of 0 calls func with 0 right away.
   */
  static public  VVCountdownTimer initWithInterval(float interval, float duration, Function func)
 {
	   final VVCountdownTimer timer = new VVCountdownTimer();

       if(func == null)
       {
    	   return null;
       }
       
       timer.func = func;
       timer.duration = duration;
       timer.interval = interval;
       timer.startTime = System.currentTimeMillis();
       
       
       
       // Ticking happens only when the interval is positive and shorter than the duration;
       // otherwise a single finish task fires at the duration. Example: interval 1 and duration 30
       // give ticks every 1000 ms, the first after 1000 ms.
       if( (timer.interval > 0.0f) && (timer.interval < timer.duration) )
       {
    	   timer.intervalTimerTask = new TimerTask() {
    		    @Override
    		    public void run() {
    		    	timer.fireInterval.run();
    		    }
    		  };
    		  
           Log.i("VVCountdownTimer creating intervalTimer=%f", timer.interval); 
           
           long inv = (long) (timer.interval * 1000);
           		
           if (timer.intervalTimerTask != null)
           {
        	   timer._lastIntervalTick = System.currentTimeMillis();
               
               // Each new java.util.Timer runs its own background thread, so func is called from
               // that thread, not the creating one.
               new Timer().scheduleAtFixedRate(timer.intervalTimerTask, inv, inv);
           }
           
       }
       else if(timer.duration < Float.POSITIVE_INFINITY)
       {
           if (timer.duration == 0.0f)
           {
        	   timer.fireFinished.run();
           }
           else
           {
               Log.i("VVCountdownTimer creating finishedTimer=%f", timer.duration);
               
               timer.finishedTimerTask = new TimerTask() {
      		        @Override
      		        public void run() {
      		        	timer.fireFinished.run();
      		        }
      		       };
                   
                   if ((timer.duration > 0.0f)  && timer.finishedTimerTask != null) {
                   	new Timer().schedule(timer.finishedTimerTask, (long) (timer.duration * 1000));
                   }
             
           }
          
       }
       else
       {
    	   return null;
       }
       
       return timer;
       
   
}

public boolean running() {
    return _running;
}




public  static VVCountdownTimer timerWithInterval(float interval, float duration, Function func)
{
	return initWithInterval(interval, duration, func);
}

public static VVCountdownTimer timerWithDuration(float duration, Function func)
{
	return initWithInterval(0, duration, func);
}


public float remainingTime()
{
    if (duration == Float.POSITIVE_INFINITY)
    {
        return Float.POSITIVE_INFINITY;
    }
    
    // elapsedTime is in millis and is divided by 1000 to match duration in seconds; with duration
    // 30 and 12500 ms elapsed this gives 17.5, and it goes negative once the duration has passed.
    return duration - elapsedTime()/1000f;
}


public long elapsedTime()
{
    if (_running)
    {
       return -VVUtils.timeSinceNow(startTime);
    }
    else
    {
        return _elapsedTime;
    }
}



public void resume()
{
    Log.i("VVCountdownTimer resume()");
    
    // Does nothing while still running, or while a finish task from a resume or creation is still
    // held.
    if (_running || (finishedTimerTask != null))
    {
        return;
    }
    
    _running = true;
    // Back-dating startTime by the frozen elapsed time makes elapsedTime continue from where stop
    // left it.
    startTime = System.currentTimeMillis() - _elapsedTime;
    
    // As when created, an interval at or beyond the duration leaves only the finish timer.
    if ((interval > 0.0f) && (interval < duration))
    {

        // Example: interval 5 s, last tick at 10000 ms and pause at 12000 ms give oddInterval 3 s,
        // so the next tick lands as if no pause had happened.
        oddInterval = interval - ((_pauseTime - _lastIntervalTick) / 1000.0f);

        	if (oddInterval > 0.0f) {
               
              Log.i( "VVCountdownTimer resuming oddInterval=%f",oddInterval);
              
              oddIntervalTimerTask = new TimerTask() {
      		    @Override
      		    public void run() {
      		    	fireOddInterval.run();
      		    }
      		  };
      		  
             if ((oddInterval > 0.0f) && oddIntervalTimerTask != null) {
            	 
            	 // Shifts the last-tick time by the same offset from now, so a later stop measures
            	 // the interrupted interval against the resumed clock.
            	 _lastIntervalTick = System.currentTimeMillis() - (_pauseTime - _lastIntervalTick);
            	 
            	 new Timer().schedule(oddIntervalTimerTask, (long) (oddInterval * 1000));
             }
             
        } else {
        	
        	intervalTimerTask = new TimerTask() {
      		    @Override
      		    public void run() {
      		    	fireInterval.run();
      		    }
      		  };
      		  
            // A non-positive odd interval means a tick was due at the pause; func gets the
            // remaining time now, and the periodic task restarts with no initial delay.
            func.call(remainingTime());
            
            if(intervalTimerTask != null) {
                _lastIntervalTick = System.currentTimeMillis();
                
                new Timer().scheduleAtFixedRate(intervalTimerTask, 0, (long) (interval * 1000));
            }
            
            
        }
        
    } else if(remainingTime() == 0) {
    	
    	// Without interval ticking, an exactly spent duration finishes at once; otherwise a finish
    	// task is scheduled for the time that remains.
    	fireFinished.run();
    	
    } else {
        
    	Log.i("VVCountdownTimer resuming fireFinished=%f", remainingTime());
    	
    	finishedTimerTask = new TimerTask() {
  		    @Override
  		    public void run() {
  		    	fireFinished.run();
  		    }
  		  };
  		  
       
      if (remainingTime() > 0 && finishedTimerTask != null) {
     	new Timer().schedule(finishedTimerTask, (long) (remainingTime() * 1000));
      }

    }

}

/**
 * Cancels and forgets every pending task but leaves _running and the saved times untouched; stop
 * calls it only after freezing the elapsed time.
 */
public void invalidate()
{
    
    Log.i( "VVCountdownTimer invalidate");
    
    
    if(finishedTimerTask != null) {
    	finishedTimerTask.cancel();
    }
    if(intervalTimerTask != null) {
    	intervalTimerTask.cancel();
    }
    
    if(oddIntervalTimerTask != null) {
    	oddIntervalTimerTask.cancel();
    }
    
    finishedTimerTask = null;
    intervalTimerTask = null;
    oddIntervalTimerTask = null;
}

public void stop()
{
    
    
    // Only the first stop records the pause, so repeated calls cannot overwrite the saved elapsed
    // time and pause point.
    if (!_running) return;
    
    _pauseTime = System.currentTimeMillis();
    _elapsedTime = -VVUtils.timeSinceNow(startTime);
    _running = false;
    invalidate();
}



	private Runnable fireOddInterval = new Runnable() {
		public void run() {
		
		 // Runs when the shortened interval after resume ends: it reports the remaining time, then
		 // switches to regular fixed-rate ticks whose first tick comes one full interval later.
		 if(oddIntervalTimerTask != null) {
		    	oddIntervalTimerTask.cancel();
		    }
		oddIntervalTimerTask = null;
		
		float remaining;
		
		remaining = remainingTime();
		
		
		
		if (remaining == Float.POSITIVE_INFINITY || (remaining > 0.0f))
		{
		
		intervalTimerTask = new TimerTask() {
	   		    @Override
	   		    public void run() {
	   		    	fireInterval.run();
	   		    }
	   		  };
	   		  
		func.call(remaining);
		
		if (intervalTimerTask != null)
		{
			_lastIntervalTick = System.currentTimeMillis();
			new Timer().scheduleAtFixedRate(intervalTimerTask, (long) (interval * 1000), (long) (interval * 1000));
		}

		}
		else
		{
		func.call(0.0f);
		
		}
		}
	};
	
	
		private Runnable fireInterval = new Runnable() {
			public void run() {
			
			_lastIntervalTick = System.currentTimeMillis();
			float remaining = remainingTime();
			
			// With an infinite duration ticking never ends; otherwise the first tick at or past
			// the end reports 0 and cancels its own periodic task.
			if (remaining == Float.POSITIVE_INFINITY || (remaining > 0.0f))
			{
				 func.call(remaining);
			}
			else
			{
			func.call(0.0f);
			
			if(intervalTimerTask != null) {
		    	intervalTimerTask.cancel();
		    }
			
			intervalTimerTask = null;
			}
			}
		};
		
		
	private Runnable fireFinished = new Runnable() {
		public void run() {
		Log.i("VVCountdownTimer [finished]");
		
		// Reports 0, then drops the finish task; resume refuses to run while that task is still
		// held.
		func.call(0.0f);
		if(finishedTimerTask != null) {
	    	finishedTimerTask.cancel();
	    }
		finishedTimerTask = null;
		}
	};


}
