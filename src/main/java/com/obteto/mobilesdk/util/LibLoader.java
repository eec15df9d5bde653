/*
 * Loads the SDK's native libraries from the SDK library directory, once per process, and records
 * across launches whether a load did not finish. Each loader sets a persisted "failed" flag before
 * System.load and clears it afterwards, so if loading throws or the process dies during it, the
 * flag stays set and libLoadFailed reports it on the next check. All entry points are synchronized
 * on the class.
 */
package com.obteto.mobilesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obteto.mobilesdk.Volar;

import java.util.HashMap;
import java.util.Map;

public class LibLoader {
    /**
     * The OMX file name includes the platform SDK level, for example "libomx-21.so" on API 21.
     */
    public final static String OMX_LIB = String.format("libomx-%d.so", Build.VERSION.SDK_INT);
    public final static String FFMPEG_LIB = "libffmpeg.so";
    public final static String PLAYER_LIB = "libvvplayer.so";
    private static Map<String, Boolean> loadingMap = new HashMap<String, Boolean>();
    /**
     * In-memory record of libraries already loaded in this process; it is cleared when the process
     * ends.
     */
    private static Map<String, Boolean> loadedMap = new HashMap<String, Boolean>();
    public static String omxLibPath;

    private static final String PREF = "com.obteto.mobileapidev.failedlibs";

    public static synchronized void loadFFmpeg(Context ctx) {
        Log.i("LibLoader loading ffmpeg START");

        if (!libLoaded(FFMPEG_LIB)) {
            // The flag is written and committed before System.load so a load that never returns
            // still leaves it set.
            setLibFailed(ctx, FFMPEG_LIB, true);
            System.load(Volar.getLibraryPath(ctx) + FFMPEG_LIB);
            setLibFailed(ctx, FFMPEG_LIB, false);
            setLibLoaded(FFMPEG_LIB);
        }

        Log.i("LibLoader loading ffmpeg DONE");
    }

    public static synchronized void loadPlayer(Context ctx) {
        Log.i("LibLoader loading player START");

        if (!libLoaded(PLAYER_LIB)) {
            setLibFailed(ctx, PLAYER_LIB, true);
            System.load(Volar.getLibraryPath(ctx) + PLAYER_LIB);
            setLibFailed(ctx, PLAYER_LIB, false);
            setLibLoaded(PLAYER_LIB);
        }

        Log.i("LibLoader loading player START");
    }

    public static synchronized void loadOMX(Context ctx) {
        Log.i("LibLoader loading omx START");

        if (!libLoaded(OMX_LIB)) {
            // The full path is kept in omxLibPath for other code to read after loading.
            omxLibPath = Volar.getLibraryPath(ctx) + OMX_LIB;
            setLibFailed(ctx, OMX_LIB, true);
            System.load(omxLibPath);
            setLibFailed(ctx, OMX_LIB, false);
            setLibLoaded(OMX_LIB);
        }

        Log.i("LibLoader loading omx START");
    }

    private static synchronized void setLibFailed(Context ctx, String libName, boolean failed) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        loadingMap.put(libName, false);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(libName, failed);
        // commit writes synchronously, so the flag is on disk before the following System.load
        // runs.
        edit.commit();
        Log.i("LibLoader setLibFailed lib=[%s] failed=[%s]", libName, failed);
    }

    public static synchronized boolean libLoadFailed(Context ctx, String libName) {
        // A null Context makes this return false without consulting storage.
        if (ctx == null || (loadingMap.get(libName) != null && loadingMap.get(libName).booleanValue())) {
            Log.i("LibLoader libLoadFailed lib=[%s] returning FALSE", libName);
            return false;
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Reads the flag saved by setLibFailed, defaulting to false for a library that was never
        // attempted.
        boolean failed = prefs.getBoolean(libName, false);
        Log.i("LibLoader libLoadFailed lib=[%s] returning %s", libName, failed ?"TRUE":"FALSE");
        return failed;
    }

    private static void setLibLoaded(String lib) {
        loadedMap.put(lib, true);
    }

    /**
     * Missing entries count as not loaded.
     */
    private static boolean libLoaded(String lib) {
        return loadedMap.get(lib) != null && loadedMap.get(lib).booleanValue();
    }
}
