/*
 * Models one content clip from a JSON object and builds the query string used to search for clips.
 * The constructor copies known keys into public fields with org.json's opt* getters, so a missing
 * key leaves a default instead of throwing. ClipParams is a chained builder: each setter stores
 * one filter and returns the same builder, and applyParams turns whatever was set into query
 * parameters appended to a caller-supplied URL.
 */
package com.obteto.mobilesdk.models;

import android.net.Uri;

import com.obteto.mobilesdk.util.B3Utils;
import com.obteto.mobilesdk.util.VVUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class VVCMSClip {
    // MARK: Getters

    public int id;
    /**
     * startDate, numberOfReviews and userReview are not filled by the constructor, so they keep
     * Java defaults (null, 0, 0.0) unless assigned elsewhere.
     */
    public Date startDate;
    public int numberOfReviews;
    public double averageReview;
    public double userReview;
    public boolean audioOnly;
    public String authorName;
    /**
     * These initial empty strings are overwritten by the constructor, whose optString calls also
     * yield "" for absent keys.
     */
    public String title = "";
    public String description = "";
    public String embedURL = "";
    public String vmapURL = "";
    public String thumbnailURL = "";
    public Date editDate;

    // MARK: JSON Response Parameters

    private static final String KeyID = "id";
    private static final String KeyTitle = "title";
    private static final String KeyDescription = "description";
    private static final String KeyEmbedURL = "embed";
    private static final String KeyVMAPURL = "vmap";
    private static final String KeyThumbURL = "thumbnail";
    private static final String KeyBroadcastEditDate = "edit_date";

    private static final String KeyBroadcastRating = "rating";
    private static final String KeyBroadcastAudioOnly = "audioOnly";
    private static final String KeyBroadcastAuthorDict = "author";
    private static final String KeyAuthorDictName = "full_name";

    // MARK: Constructor

    public VVCMSClip(JSONObject data) {
        // Missing keys fall back to org.json defaults: 0 for optInt, "" for optString, false for
        // optBoolean and NaN for optDouble.
        this.id = data.optInt(KeyID);
        this.title = data.optString(KeyTitle);
        this.description = data.optString(KeyDescription);
        this.embedURL = data.optString(KeyEmbedURL);
        this.vmapURL = data.optString(KeyVMAPURL);
        this.thumbnailURL = data.optString(KeyThumbURL);
        this.editDate = B3Utils.dateFromString(data.optString(KeyBroadcastEditDate));
        // The JSON "rating" value goes into averageReview; userReview is left untouched.
        this.averageReview = data.optDouble(KeyBroadcastRating);
        this.audioOnly = data.optBoolean(KeyBroadcastAudioOnly);
        JSONObject authorDict = data.optJSONObject(KeyBroadcastAuthorDict);
        // authorName stays null when there is no "author" object, but becomes "" when the object
        // exists without "full_name".
        this.authorName = null;
        if (authorDict != null) {
            this.authorName = authorDict.optString(KeyAuthorDictName);
        }
    }

    /**
     * Unset numeric filters stay 0 and unset strings or dates stay null, which applyParams treats
     * as absent.
     */
    public static class ClipParams {
        private String _sites;
        private String _title;
        private int _id;
        private int _sectionID;
        private Calendar _after;
        private Calendar _before;
        public int _page;
        private int _resultsPerPage;
        private String _sortBy;
        private String _sortDir;

        public ClipParams sites(String x) { _sites = x; return this; }
        public ClipParams title(String x) { _title = x; return this; }
        public ClipParams id(int x) { _id = x; return this; }
        public ClipParams sectionID(int x) { _sectionID = x; return this; }
        /**
         * Stores the caller's Calendar itself, so later changes to that Calendar show up in the
         * next applyParams call.
         */
        public ClipParams start(Calendar x) { _after = x; return this; }
        /**
         * Clones before adding a day so the caller's Calendar is unchanged; the sent "before"
         * value is the day after the given end day. A null argument throws here.
         */
        public ClipParams end(Calendar x) { _before = (Calendar) x.clone(); _before.add(Calendar.DATE, 1); return this; }
        public ClipParams page(int p) { _page = p; return this; }
        public ClipParams resultsPerPage(int rpp) { _resultsPerPage = rpp; return this; }
        public ClipParams sortBy(String x) { _sortBy = x; return this; }
        public ClipParams sortDir(String x) { _sortDir = x; return this; }

        /**
         * Appends each set filter in a fixed order. It starts with "?" or "&" depending on whether
         * url already has a query. The title and sites values are URL-encoded.
         */
        public String applyParams(String url) {
            String next = "?";
            // After any parameter is appended the separator becomes "&". For example "clips" with
            // title "a b" and id 5 gives "clips?title=a%20b&id=5".
            if (url.contains("?")) next = "&";

            if (!VVUtils.isEmpty(_sites)) {
                url += String.format("%ssites=%s", next, Uri.encode(_sites));
                next = "&";
            }

            if (!VVUtils.isEmpty(_title)) {
                url += String.format("%stitle=%s", next, Uri.encode(_title));
                next = "&";
            }

            // Zero or negative ids count as unset, and so do section ids.
            if (_id > 0) {
                url += String.format("%sid=%d", next, _id);
                next = "&";
            }

            if (_sectionID > 0) {
                url += String.format("%ssection_id=%d", next, _sectionID);
                next = "&";
            }

            if (_after != null || _before != null) {
                // Both bounds format the Calendar's instant in the device's default time zone, not
                // the Calendar's own zone, as year-month-day digits.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                if (_after != null) {
                    url += String.format("%safter=%s", next, df.format(_after.getTime()));
                    next = "&";
                }
                if (_before != null) {
                    url += String.format("%sbefore=%s", next, df.format(_before.getTime()));
                    next = "&";
                }
            }

            // Paging is sent only when both page and page size are positive; the two are always
            // appended together.
            if (_resultsPerPage > 0 && _page > 0) {
                url += String.format("%spage=%d&per_page=%d", next, _page, _resultsPerPage);
                next = "&";
            }

            // The sort values are appended as given, without URL encoding.
            if (!VVUtils.isEmpty(_sortBy)) {
                url += String.format("%ssort_by=%s", next, _sortBy);
                next = "&";
            }

            if (!VVUtils.isEmpty(_sortDir)) {
                url += String.format("%ssort_dir=%s", next, _sortDir);
                next = "&";
            }

            return url;
        }
    }
}
