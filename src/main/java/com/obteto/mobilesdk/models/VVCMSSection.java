/*
 * Models a content section from JSON (id and title only) and builds the query string for listing
 * sections. SectionParams is a chained builder whose setters record filters and return the
 * builder; applyParams appends the set filters to the given URL in the order sites, title, id,
 * paging.
 */
package com.obteto.mobilesdk.models;

import android.net.Uri;

import com.obteto.mobilesdk.util.VVUtils;

import org.json.JSONObject;

public class VVCMSSection {

    // MARK: Getter Parameters

    public int id;
    public String title;

    // MARK: JSON Response Parameters

    private static final String KeyId = "id";
    private static final String KeySiteTitle = "title";

    // MARK: Constructor

    public VVCMSSection(JSONObject data) {
        // A missing "id" gives 0 and a missing "title" gives "".
        this.id = data.optInt(KeyId);
        this.title = data.optString(KeySiteTitle);
    }

    public static class SectionParams {
        private String _sites;
        private String _title;
        private int _id;
        public int _page;
        private int _resultsPerPage;

        public SectionParams sites(String x) { _sites = x; return this; }
        public SectionParams title(String x) { _title = x; return this; }
        public SectionParams id(int x) { _id = x; return this; }
        public SectionParams page(int x) { _page = x; return this; }
        public SectionParams resultsPerPage(int x) { _resultsPerPage = x; return this; }

        /**
         * Starts with "&" if url already has a query, otherwise "?". The title and sites values
         * are URL-encoded.
         */
        public String applyParams(String url) {
            String next = "?";
            if (url.contains("?")) next = "&";

            if (!VVUtils.isEmpty(_sites)) {
                url += String.format("%ssites=%s", next, Uri.encode(_sites));
                next = "&";
            }

            if (!VVUtils.isEmpty(_title)) {
                url += String.format("%stitle=%s", next, Uri.encode(_title));
                next = "&";
            }

            // An id of 0 or less is treated as no id filter.
            if (_id > 0) {
                url += String.format("%sid=%d", next, _id);
                next = "&";
            }

            // Page and page size go out together only when both are positive; setting just one
            // sends neither.
            if (_resultsPerPage > 0 && _page > 0) {
                url += String.format("%spage=%d&per_page=%d", next, _page, _resultsPerPage);
                next = "&";
            }

            return url;
        }
    }
}
