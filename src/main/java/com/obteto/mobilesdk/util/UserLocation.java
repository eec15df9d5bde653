/*
 * Gets a single location fix or reports a time-out. getLocation registers this listener with the
 * enabled GPS and network providers on the main looper and posts a time-out on a main-looper
 * Handler. Whichever comes first, the first fix or the time-out, calls stopUsingGPS under the
 * object's lock; that clears updater, removes the updates and the pending time-out, so the other
 * one later sees a null updater and does nothing. User callbacks run outside the lock.
 */
package com.obteto.mobilesdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * One location fix through the LocationManager's GPS and network providers, or a time-out.
 */
public class UserLocation implements LocationListener {
    public interface LocationUpdater {
        void onLocationUpdated(Location location);
    }

    public static abstract class TimeoutListener {
        /**
         * Delay in milliseconds that getLocation waits for a fix before reporting the time-out.
         */
        private final long timeoutMs;

        public TimeoutListener(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public abstract void onRequestTimeout();
    }

    private final Context context;
    private final LocationManager locationManager;
    /**
     * The main looper runs the time-out on the same thread that location callbacks are delivered
     * on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a request is pending; null means it has been answered or stopped.
     */
    private LocationUpdater updater;
    private Runnable timeout;

    public UserLocation(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean canGetLocation() {
        // Tells only whether a provider is switched on, not whether the app holds location
        // permission.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Calls locationUpdater with the first fix, or timeoutListener when none came in time; only
     * one of them, once.
     */
    public synchronized void getLocation(LocationUpdater locationUpdater, final TimeoutListener timeoutListener) {
        updater = locationUpdater;
        timeout = new Runnable() {
            @Override
            public void run() {
                // Checking and clearing under the lock makes this race with onLocationChanged
                // safely, so only one of them answers.
                synchronized (UserLocation.this) {
                    if (updater == null)
                        return;
                    stopUsingGPS();
                }
                // Called outside the lock, so the listener may call back into this object without
                // holding it.
                timeoutListener.onRequestTimeout();
            }
        };
        try {
            // Both providers are asked and the faster one wins; disabled ones are skipped, and
            // when none is enabled only the time-out can answer.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without location permission the providers not yet registered stay unregistered, and
            // the time-out is left to answer.
            Log.e("UserLocation no permission for location", e);
        }
        // Posted even when no provider was registered, so the caller always gets an answer.
        handler.postDelayed(timeout, timeoutListener.timeoutMs);
    }

    public synchronized void stopUsingGPS() {
        updater = null;
        // timeout is null until the first getLocation, so stopUsingGPS can be called at any time.
        if (timeout != null)
            handler.removeCallbacks(timeout);
        // One call removes this listener from both providers.
        locationManager.removeUpdates(this);
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Location")
                .setMessage("Location is off. Turn it on in the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings screen; Cancel only closes the
                        // dialog.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUpdater fixUpdater;
        synchronized (this) {
            // Read under the lock because stopUsingGPS clears the field.
            fixUpdater = updater;
            if (fixUpdater == null)
                return;
            stopUsingGPS();
        }
        // Called outside the lock so a slow updater does not hold up other calls on this object.
        fixUpdater.onLocationUpdated(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
