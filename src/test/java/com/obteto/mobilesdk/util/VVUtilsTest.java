/*
 * Tests the pure string helpers in VVUtils: time labels from microsecond values, interval parsing,
 * URL checks and cache busting. It needs no Android runtime, so it runs without Robolectric.
 */
package com.obteto.mobilesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VVUtilsTest {

    @Test
    public void timeLabelShowsPositionAndDurationOrTheAdsRemainingTime() {
        // Times are in microseconds, so 5000000 is 0:05 and 120000000 is 2:00. An hours field
        // appears only when the time reaches one hour.
        assertEquals("0:05 / 2:00", VVUtils.formatTimeStatus(5000000, 120000000, false));
        assertEquals("1:01:01 / 2:00:00", VVUtils.formatTimeStatus(3661000000L, 7200000000L, false));
        // in an ad break the duration is the negative remaining time
        assertEquals("Ad: 0:12", VVUtils.formatTimeStatus(3000000, -12000000, true));
    }

    @Test
    public void intervalsReadClockTimesSecondsAndPercentagesElseInfinity() {
        assertEquals(3723.5f, VVUtils.intervalFromString("01:02:03.500"), 0.001f);
        assertEquals(90f, VVUtils.intervalFromString("01:30"), 0f);
        assertEquals(12.5f, VVUtils.intervalFromString("12.5"), 0f);
        // A percentage comes back as a negative fraction, so 50% becomes -0.5, which keeps it
        // apart from a plain count of seconds.
        assertEquals(-0.5f, VVUtils.intervalFromString("50%"), 0f);
        // Null, non-numeric text, too many fields and an empty field all give positive infinity
        // instead of throwing.
        for (String bad : new String[] { null, "", "soon", "1:2:3:4", "1::2" })
            assertEquals(bad, Float.POSITIVE_INFINITY, VVUtils.intervalFromString(bad), 0f);
    }

    @Test
    public void onlyHttpAndHttpsUrlsWithAHostCount() {
        assertTrue(VVUtils.isUrl("http://127.0.0.1:8080/vmap.xml"));
        assertTrue(VVUtils.isUrl("https://example.com"));
        assertFalse(VVUtils.isUrl("ftp://example.com/file"));
        // The scheme alone is not enough: an http URL with no host is rejected.
        assertFalse(VVUtils.isUrl("http:///nohost"));
        assertFalse(VVUtils.isUrl("not a url"));
    }

    @Test
    public void cacheBreakFillsTheMacroOrAddsAParameter() {
        String filled = VVUtils.cacheBreak("http://h/t?cb=[CACHEBUSTING]");
        // The macro is replaced with eight digits. Without the macro, cb is appended, joined with
        // & after an existing query.
        assertTrue(filled, filled.matches("http://h/t\\?cb=\\d{8}"));
        assertTrue(VVUtils.cacheBreak("http://h/t?a=1").matches("http://h/t\\?a=1&cb=\\d{8}"));
        // Two calls on the same URL give different values, so each request gets past caches.
        assertFalse(VVUtils.cacheBreak("http://h/t").equals(VVUtils.cacheBreak("http://h/t")));
    }
}
