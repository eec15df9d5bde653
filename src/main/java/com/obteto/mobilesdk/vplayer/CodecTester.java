/*
 * Loads the native player libraries and exposes a native codec test. While the test runs, the
 * native side gets surfaces through acquireSurface and hands back result maps through
 * processTestResults. These forward to the factory and handler given to the constructor. Construct
 * before calling testCodecs, since the constructor is where the libraries get loaded. The static
 * pair saveTestResults and getTestResults store result maps in private SharedPreferences as
 * numbered JSON strings plus a count, and restore them in the same order.
 */
package com.obteto.mobilesdk.vplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Surface;

import com.obteto.mobilesdk.Volar;
import com.obteto.mobilesdk.util.LibLoader;
import com.obteto.mobilesdk.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Test hardware codecs for playability.
 *
 */
public class CodecTester {

    // track results
    protected interface TestResultsHandler {
        /**
         * Each array element is one result map with string keys and values.
         */
        void handleResults(Map<String,String>[] results);
    }

    // get surface when needed
    protected interface SurfaceFactory {
        Surface acquireNewSurface();
    }

    @SuppressWarnings("unused")
    private SurfaceFactory factory;

    @SuppressWarnings("unused")
    private TestResultsHandler handler;

    @SuppressWarnings("unused")
    private final static String PREF = "com.obteto.mobilesdk.testresults";

    @SuppressWarnings("unused")
    private final static String RESULTS = "results";
    @SuppressWarnings("unused")
    private final static String RESULTS_SIZE = "results_size";

    /**
     * Create a new instance of {@link CodecTester}
     * @param resultsHandler track results
     */
    protected CodecTester(Context ctx, SurfaceFactory surfaceFactory, TestResultsHandler resultsHandler) {
        super();
        factory = surfaceFactory;
        handler = resultsHandler;

        // Libraries load only when the SDK reports INITIALIZED; in any other status the
        // constructor loads nothing.
        if(Volar.getInstance().getLastLibStatus() == Volar.LibStatus.INITIALIZED) {
            LibLoader.loadFFmpeg(ctx);
            LibLoader.loadPlayer(ctx);
            LibLoader.loadOMX(ctx);
        }
    }

    /**
     * Test codecs in native code.
     */
    protected native void testCodecs(String baseURL);
    /**
     * Call from JNI to pass datapoints
     */
    @SuppressWarnings("unused")
    private void processTestResults(Map<String,String>[] results) {
        // With no handler the results are dropped.
        if(handler != null) {
            handler.handleResults(results);
        }
    }

    /**
     * Call from JNI to prepare a {@link Surface} for a test.
     * @return a {@link Surface} if successful, null otherwise
     */
    @SuppressWarnings("unused")
    private Surface acquireSurface() {
        // With no factory this returns null, as for a failed acquisition.
        if(factory != null) {
            return factory.acquireNewSurface();
        }
        return null;
    }

    /**
     * Save test results to {@link SharedPreferences}
     * @param results results
     */
    @SuppressWarnings("unused")
    protected static void saveTestResults(Context ctx, Map<String,String>[] results) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        int index = 0;
        for(Map<String, String> result : results) {
            // A result is kept only if at least one of the four keys holds success, in any letter
            // case. Saved entries get contiguous indexes: with three results where only the second
            // fails, the first and third are stored as results0 and results1 and the count is 2.
            if(result.get("234").equalsIgnoreCase("success")
                    ||result.get("360").equalsIgnoreCase("success")
                    ||result.get("540").equalsIgnoreCase("success")
                    ||result.get("720").equalsIgnoreCase("success")) {
                try {
                    JSONObject json = new JSONObject(result);
                    edit.putString(RESULTS+index, json.toString());
                    index++;
                    edit.commit();
                    Log.i("saveTestResults result=%s", result+"");
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        }
        // The count is written last and equals the number of entries saved, which is exactly the
        // range getTestResults reads; older entries past it stay in the preferences but are
        // ignored.
        edit.putInt(RESULTS_SIZE, index);
        edit.commit();
    }

    /**
     * Restore test results from {@link SharedPreferences}
     * @return results
     */
    @SuppressWarnings("unused")
    protected static Map<String,String>[] getTestResults(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Stays null, not an empty array, when no count was saved or it is zero.
        Map<String,String>[] results = null;
        int resultsSize = prefs.getInt(RESULTS_SIZE, 0);
        if(resultsSize > 0) {
            results = (Map<String,String>[]) new HashMap[resultsSize];
            for(int index = 0; index < resultsSize; index ++) {
                // Each slot gets an empty map before parsing, so an entry that fails to parse
                // comes back empty rather than null.
                results[index] = new HashMap<String, String>();
                String resultsJSON = prefs.getString(RESULTS+index, null);
                try {
                    JSONObject json = new JSONObject(resultsJSON);
                    Iterator keys =json.keys();
                    while(keys.hasNext()) {
                        String key = (String) keys.next();
                        results[index].put(key, json.getString(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for(Map<String,String> result : results) {
                Log.i("getTestResults result=%s", result+"");
            }
        }
        return results;
    }
}
