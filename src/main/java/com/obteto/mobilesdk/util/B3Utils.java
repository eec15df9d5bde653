package com.obteto.mobilesdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class B3Utils {
    /**
     * @return the date of a "yyyy-MM-dd HH:mm:ss" string in UTC, null when empty or unparseable
     */
    public static Date dateFromString(String s) {
        if (VVUtils.isEmpty(s))
            return null;
        // A new format on each call, as SimpleDateFormat is not thread-safe. The text is taken as
        // UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(s);
        } catch (Exception e) {
            return null;
        }
    }
}
