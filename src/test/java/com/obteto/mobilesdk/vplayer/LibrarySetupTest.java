/*
 * Checks native library installation against the Robolectric application context. A first install
 * extracts the bundled archive into the data directory's libs folder with version and revision
 * files, a forced install repeats the extraction, and a broken archive fails. It also covers
 * LibLoader's per-library failure flags in shared preferences, and CodecTester saving only
 * successful results from the extracted h264 frame files.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.obteto.mobilesdk.Install;
import com.obteto.mobilesdk.Volar;
import com.obteto.mobilesdk.util.LibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibrarySetupTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallExtractsTheHostArchive() throws Exception {
        // false asks for no forced update; on a fresh data directory this still extracts
        // everything.
        assertEquals(Volar.LibStatus.INITIALIZED, Install.libraries(ctx, false));

        String libs = Volar.getLibraryPath(ctx);
        assertEquals(ctx.getApplicationInfo().dataDir + "/libs/", libs);
        // length() is 0 for a missing file, so this checks both that the file exists and that it
        // has content.
        for (String lib : new String[] { "libffmpeg.so", "libvvplayer.so", LibLoader.OMX_LIB, "h264-720.frame" })
            assertTrue(lib, new File(libs, lib).length() > 0);
        assertEquals("74", read(libs + ".version"));
        assertEquals("1", read(libs + ".revision"));
    }

    @Test
    public void secondStartReportsAndForceUpdateInstallsAgainAndADamagedArchiveFails() throws Exception {
        assertEquals(Volar.LibStatus.INITIALIZED, Install.libraries(ctx, false));
        // a second start asks the maker's bucket for the revision, which can't be reached from here
        assertEquals(Volar.LibStatus.FAILED_TO_INITIALIZE, Install.libraries(ctx, false));
        File player = new File(Volar.getLibraryPath(ctx), "libvvplayer.so");
        // Deleting a file shows that the forced install really extracts again rather than just
        // reporting the earlier state.
        assertTrue(player.delete());
        assertEquals(Volar.LibStatus.INITIALIZED, Install.libraries(ctx, true));
        assertTrue(player.exists());

        // Wraps the real context but serves its own Resources, whose raw resources are all a short
        // non-7z byte stream, so extraction has to fail.
        Context damaged = new ContextWrapper(ctx) {
            final Resources resources = new Resources(ctx.getAssets(), ctx.getResources().getDisplayMetrics(),
                    ctx.getResources().getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return new ByteArrayInputStream("not a 7z archive".getBytes());
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        assertEquals(Volar.LibStatus.FAILED_TO_INITIALIZE, Install.libraries(damaged, true));
    }

    @Test
    public void libLoaderClearsTheFlagOfALoadAndReportsOneLeftSet() throws Exception {
        Install.libraries(ctx, true);
        LibLoader.loadFFmpeg(ctx);
        LibLoader.loadPlayer(ctx);
        LibLoader.loadOMX(ctx);
        // After these loads the FFmpeg and player flags are clear; the OMX flag is set by hand
        // below instead.
        assertFalse(LibLoader.libLoadFailed(ctx, LibLoader.FFMPEG_LIB));
        assertFalse(LibLoader.libLoadFailed(ctx, LibLoader.PLAYER_LIB));

        // what a process that died inside System.load leaves behind
        ctx.getSharedPreferences("com.obteto.mobileapidev.failedlibs", Context.MODE_PRIVATE).edit()
                .putBoolean(LibLoader.OMX_LIB, true).commit();
        // libLoadFailed reads the flag stored under the library's name in that preferences file,
        // so the flag set above reports a failure.
        assertTrue(LibLoader.libLoadFailed(ctx, LibLoader.OMX_LIB));
    }

    @Test
    public void codecTestResultsAreSavedKeepingOnlySuccesses() throws Exception {
        Install.libraries(ctx, true);
        final String libs = Volar.getLibraryPath(ctx);
        // The handler saves whatever testCodecs delivers, so getTestResults afterwards shows what
        // was kept.
        CodecTester.TestResultsHandler save = new CodecTester.TestResultsHandler() {
            @Override
            public void handleResults(Map<String, String>[] results) {
                CodecTester.saveTestResults(ctx, results);
            }
        };
        new CodecTester(ctx, null, save).testCodecs(libs);
        Map<String, String>[] saved = CodecTester.getTestResults(ctx);
        // One result map, with the 720 frame decoded successfully.
        assertEquals(1, saved.length);
        assertEquals("success", saved[0].get("720"));

        // Deletes all four frame files; with nothing to decode no success remains, and
        // getTestResults gives null rather than failures.
        for (String n : new String[] { "234", "360", "540", "720" })
            new File(libs, "h264-" + n + ".frame").delete();
        new CodecTester(ctx, null, save).testCodecs(libs);
        assertNull(CodecTester.getTestResults(ctx));
    }

    private static String read(String path) throws Exception {
        // Trimmed, so a trailing newline in the version or revision file does not matter.
        return new String(Files.readAllBytes(new File(path).toPath())).trim();
    }
}
