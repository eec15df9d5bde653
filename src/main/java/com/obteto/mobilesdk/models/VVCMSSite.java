/*
 * Models a site (id, title, slug) read from JSON, and makes it Parcelable by round-tripping
 * through the same JSON form. toString builds a JSON object with the three keys, writeToParcel
 * writes that string, and CREATOR parses it back and passes it to the JSON constructor, so both
 * directions must keep the same keys. SiteParams builds the query string for listing sites.
 */
package com.obteto.mobilesdk.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obteto.mobilesdk.util.VVUtils;

import org.json.JSONObject;

public class VVCMSSite implements android.os.Parcelable {
    public int id;
    public String slug;
    public String title;

    private static final String KeyId = "id";
    private static final String KeySiteTitle = "title";
    private static final String KeySiteSlug = "slug";

    public VVCMSSite(JSONObject data) {
        this.id = data.optInt(KeyId);
        this.title = data.optString(KeySiteTitle);
        this.slug = data.optString(KeySiteSlug);
    }

    @Override
    public String toString() {
        JSONObject data = new JSONObject();
        // JSON put failures are ignored, so whatever keys were added before a failure are still
        // returned.
        try {
            data.put(KeyId, this.id);
            data.put(KeySiteTitle, this.title);
            data.put(KeySiteSlug, this.slug);
        } catch (Exception e) {}
        return data.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole object is a single JSON string, so createFromParcel must read exactly one
        // string.
        out.writeString(toString());
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public VVCMSSite createFromParcel(Parcel in) {
            JSONObject data = null;
            try {
                // On a parse failure data stays null and is still passed to the constructor.
                data = new JSONObject(in.readString());
            } catch (Exception e) {}
            return new VVCMSSite(data);
        }

        public VVCMSSite[] newArray(int size) {
            return new VVCMSSite[size];
        }
    };

    public static class SiteParams {
        private String _title;
        private int _id;
        public int _page;
        private int _resultsPerPage;

        public SiteParams title(String x) { _title = x; return this; }
        public SiteParams id(int x) { _id = x; return this; }
        public SiteParams page(int x) { _page = x; return this; }
        public SiteParams resultsPerPage(int x) { _resultsPerPage = x; return this; }

        public String applyParams(String url) {
            // The first appended parameter uses "?" unless the URL already has a query, then "&";
            // each later one uses "&". For example "sites" with id 3 gives "sites?id=3".
            String next = "?";
            if (url.contains("?")) next = "&";

            if (!VVUtils.isEmpty(_title)) {
                url += String.format("%stitle=%s", next, Uri.encode(_title));
                next = "&";
            }

            if (_id > 0) {
                url += String.format("%sid=%d", next, _id);
                next = "&";
            }

            // Paging is added only when both page and page size are positive.
            if (_resultsPerPage > 0 && _page > 0) {
                url += String.format("%spage=%d&per_page=%d", next, _page, _resultsPerPage);
                next = "&";
            }

            return url;
        }
    }
}
