package com.obteto.mobilesdk.util;

import android.content.Context;
import android.os.Build;

import com.obteto.mobilesdk.Volar;

import java.net.URI;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the SDK: paths, strings, URLs and time.
 */
public class VVUtils {
    private static final String CACHE_BUSTING = "[CACHEBUSTING]";
    /**
     * One shared Random, which is thread-safe.
     */
    private static final Random random = new Random();

    /**
     * @return the application's data directory, ending in "/"
     */
    public static String getDataDir(Context ctx) {
        return ctx.getApplicationInfo().dataDir + "/";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return true for an http or https URL with a host
     */
    public static boolean isUrl(String s) {
        if (isEmpty(s)) {
            return false;
        }
        try {
            URI uri = new URI(s.trim());
            String scheme = uri.getScheme();
            // A host is required, so a text such as "http:foo" is rejected.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !isEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A new URL for each request: the VAST [CACHEBUSTING] macro becomes a random 8-digit number; a
     * URL without the macro gets a random cache-busting query parameter.
     */
    public static String cacheBreak(String url) {
        // The result is 10000000 to 99999999, always 8 digits.
        String number = String.valueOf(10000000 + random.nextInt(90000000));
        if (url.contains(CACHE_BUSTING)) {
            // Every occurrence of the macro gets the same number.
            return url.replace(CACHE_BUSTING, number);
        }
        return url + (url.contains("?") ? "&" : "?") + "cb=" + number;
    }

    public static String getUserAgent() {
        return String.format(Locale.US, "VVPlayer/%s (Linux; Android %s; %s)", Volar.getVersionString(),
                Build.VERSION.RELEASE, Build.MODEL);
    }

    /**
     * @return seconds from "hh:mm:ss(.mmm)", "mm:ss" or plain seconds; a percentage "n%" as the
     *         negative fraction -n/100; Float.POSITIVE_INFINITY when it can't be read
     */
    public static float intervalFromString(String s) {
        if (isEmpty(s)) {
            return Float.POSITIVE_INFINITY;
        }
        s = s.trim();
        try {
            if (s.endsWith("%")) {
                // For example, "25%" gives -0.25. The sign tells a fraction apart from a time in
                // seconds.
                return -Float.parseFloat(s.substring(0, s.length() - 1)) / 100f;
            }
            // The -1 limit keeps empty parts, so "1::" fails to parse instead of being read as 1.
            // "1:30" gives 90, and "01:02:03.5" gives 3723.5.
            String[] parts = s.split(":", -1);
            if (parts.length > 3) {
                return Float.POSITIVE_INFINITY;
            }
            float seconds = 0;
            for (String part : parts) {
                seconds = seconds * 60 + Float.parseFloat(part);
            }
            return seconds;
        } catch (NumberFormatException e) {
            return Float.POSITIVE_INFINITY;
        }
    }

    public static boolean toBoolean(String s) {
        // Only "true" or "yes" (any case) or "1", with surrounding spaces ignored. Null is false.
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes") || s.trim().equals("1"));
    }

    /**
     * @return the number in s, 0 when it isn't one
     */
    public static int convertToInt(String s) {
        try {
            // Null, overflowing or non-numeric text all give 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return millis minus now, negative for a time in the past
     */
    public static long timeSinceNow(long millis) {
        return millis - System.currentTimeMillis();
    }

    /**
     * "m:ss / m:ss" (h:mm:ss past an hour). In an ad break durationUs is the negative remaining
     * time, shown as the ad's remaining time.
     */
    public static String formatTimeStatus(long currentUs, long durationUs, boolean inAdBreak) {
        if (inAdBreak) {
            // The sign of durationUs is dropped, so -15000000 shows as "Ad: 0:15".
            return "Ad: " + formatTime(Math.abs(durationUs));
        }
        return formatTime(currentUs) + " / " + formatTime(durationUs);
    }

    private static String formatTime(long us) {
        // Negative values show as 0, and partial seconds are cut off. For example, 3725000000 µs
        // gives "1:02:05".
        long total = Math.max(0, us) / 1000000;
        long hours = total / 3600, minutes = (total % 3600) / 60, seconds = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
